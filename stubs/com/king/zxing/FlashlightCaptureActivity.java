/*
 * Stand-in for the scanner library's default capture screen (com.king.zxing, not served here).
 */
package com.king.zxing;

public class FlashlightCaptureActivity extends CaptureActivity {
}

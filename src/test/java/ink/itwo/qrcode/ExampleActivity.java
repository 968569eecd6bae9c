/*
 * Builds its screen in code as a vertical column of two images, a button and a text view. It fills
 * the images with a QR code and a bar code of the same digits, and each click starts a scan whose
 * text replaces the view's content.
 */
package ink.itwo.qrcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The library's example, as an app writes it: a QR code and a bar code of a text, and a scan
 * started from a button whose result is shown.
 */
public class ExampleActivity extends AppCompatActivity {
    /**
     * Package-private, so RxQRCodeTest in the same package can click the button and read the
     * result directly.
     */
    ImageView qrCode;
    ImageView barCode;
    Button scan;
    TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatActivity needs an AppCompat theme, and setting it before super.onCreate makes
        // it apply to this window.
        setTheme(R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(qrCode = new ImageView(this));
        layout.addView(barCode = new ImageView(this));
        layout.addView(scan = new Button(this));
        layout.addView(result = new TextView(this));
        setContentView(layout);
        scan.setText("扫一扫");

        RxQRCode.createQRCode("1234567890").subscribe(qrCode::setImageBitmap);
        RxQRCode.createBarCode("1234567890").subscribe(barCode::setImageBitmap);
        // Each click builds a new RxQRCode bound to this activity, and the tests expect it to
        // start FlashlightCaptureActivity.
        scan.setOnClickListener(v -> new RxQRCode(this).execute().subscribe(result::setText));
    }
}

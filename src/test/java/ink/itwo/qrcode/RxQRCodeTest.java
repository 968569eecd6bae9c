/*
 * Robolectric tests that drive RxQRCode from the ExampleActivity host. Created codes are checked
 * by saving each bitmap as a PNG file and reading it back through parseCode. Scans are driven in a
 * fixed order: start the scan, answer the camera request through answerPermission when it is not
 * yet granted, then call scan. scan consumes the next started screen, feeds it a synthetic camera
 * frame and routes its result back to the host.
 */
package ink.itwo.qrcode;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.CaptureActivity;
import com.king.zxing.FlashlightCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class RxQRCodeTest {
    /**
     * The tag under which the tests expect RxQRCode's helper fragment, and which must be gone once
     * a scan ends.
     */
    private static final String TAG = "RX_QR_CODE_TAG";

    /**
     * A capture screen of the test's own, which checks that execute(Class) starts the given screen
     * and not the default one; it is public and static so it can be built by class like any
     * activity.
     */
    public static class MyCapture extends CaptureActivity {
    }

    /**
     * JUnit makes a new instance per test, so every test gets a fresh host. setupActivity has
     * already run onCreate, which subscribed to both codes.
     */
    private final ExampleActivity host = Robolectric.setupActivity(ExampleActivity.class);

    @Test
    public void qrCodeReadsBackFromItsImageFile() throws Exception {
        Bitmap bitmap = await(RxQRCode.createQRCode("扫码 RxQRCode")).values().get(0);
        assertEquals(600, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
        // Going through a PNG file checks the encoding and parseCode together, including non-ASCII
        // text.
        await(RxQRCode.parseCode(save(bitmap))).assertResult("扫码 RxQRCode");
    }

    @Test
    public void barCodeShowsItsTextUnderTheBars() throws Exception {
        Bitmap bitmap = await(RxQRCode.createBarCode("1234567890")).values().get(0);
        assertEquals(800, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        int[] bars = new int[800];
        int[] text = new int[800];
        // With CodeUtils as shown, a 200-high code keeps 200/5 = 40 rows for the text. The bars
        // fill rows 0 to 159 and the digits sit above the baseline at 200 − 40·0.2 = 192, so row
        // 10 crosses the bars and row 180 crosses the digits.
        bitmap.getPixels(bars, 0, 800, 0, 10, 800, 1);
        bitmap.getPixels(text, 0, 800, 0, 180, 800, 1);
        assertNotEquals(Color.WHITE, bars[400]);
        assertFalse(Arrays.equals(bars, text));
        await(RxQRCode.parseCode(save(bitmap))).assertResult("1234567890");
    }

    @Test
    public void imageWithNoCodeEndsWithAnError() throws Exception {
        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A new bitmap starts transparent, so it is painted white to give a plain image with no
        // code.
        white.eraseColor(Color.WHITE);
        // CodeUtils.parseCode returns null for such an image. Because RxJava 2 streams cannot
        // carry null, the expected outcome is an error with no value.
        await(RxQRCode.parseCode(save(white))).assertNoValues().assertError(NullPointerException.class);
    }

    @Test
    public void scanFromActivityAsksForTheCameraThenShowsTheText() throws Exception {
        // The click goes through the listener set in onCreate, so this path covers the activity
        // constructor and the default screen.
        host.scan.performClick();
        answerPermission(PERMISSION_GRANTED);
        scan(FlashlightCaptureActivity.class, "from the activity");
        assertEquals("from the activity", host.result.getText().toString());
        assertNull(host.getSupportFragmentManager().findFragmentByTag(TAG));
    }

    @Test
    public void scanFromFragmentWithCameraGrantedAsksNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, before its child manager is used.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        TestObserver<String> observer = new RxQRCode(fragment).execute().test();
        FragmentManager children = fragment.getChildFragmentManager();
        // Used from a fragment, RxQRCode is expected to add its helper to the fragment's child
        // manager, not to the activity's.
        assertEquals(RxQRCodeFm.class, children.findFragmentByTag(TAG).getClass());
        // The camera was granted beforehand, so no request may be made.
        assertNull(shadowOf(host).getLastRequestedPermission());
        scan(FlashlightCaptureActivity.class, "from the fragment");
        observer.assertResult("from the fragment");
        assertNull(children.findFragmentByTag(TAG));
    }

    @Test
    public void scanOnGivenScreenStartsItAfterTheGrant() throws Exception {
        // This instance is only created, so the test also covers a host that already had an
        // RxQRCode made for it.
        new RxQRCode(host);
        RxQRCode rxQRCode = new RxQRCode(host);
        TestObserver<String> observer = rxQRCode.execute(MyCapture.class).test();
        answerPermission(PERMISSION_GRANTED);
        scan(MyCapture.class, "given screen");
        observer.assertResult("given screen");
        // The camera is granted by now, so the second run starts the screen at once without a
        // request.
        observer = rxQRCode.execute(MyCapture.class).test();
        scan(MyCapture.class, "again");
        observer.assertResult("again");
    }

    @Test
    public void deniedPermissionToastsAndCompletes() {
        TestObserver<String> observer = new RxQRCode(host).execute().test();
        answerPermission(PERMISSION_DENIED);
        assertEquals("扫码需要您授予照相机权限", ShadowToast.getTextOfLatestToast());
        // A denied camera ends the stream empty, not with an error.
        observer.assertResult();
        assertNull(host.getSupportFragmentManager().findFragmentByTag(TAG));
    }

    @Test
    public void interruptedRequestAndCanceledScreenComplete() {
        TestObserver<String> interrupted = new RxQRCode(host).execute().test();
        // Empty arrays are what Android passes when the request is interrupted, and this too must
        // complete empty.
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        interrupted.assertResult();
        assertNull(host.getSupportFragmentManager().findFragmentByTag(TAG));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        TestObserver<String> canceled = new RxQRCode(host).execute().test();
        // Once granted, execute starts the screen directly, so its intent is the next started one.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(started, Activity.RESULT_CANCELED, null);
        canceled.assertResult();
        assertNull(host.getSupportFragmentManager().findFragmentByTag(TAG));
    }

    /** Answers the pending camera request as the user does, granting the permission or not. */
    private void answerPermission(int grant) {
        if (grant == PERMISSION_GRANTED) {
            // Granting in the shadow application makes later permission checks see the camera as
            // granted; the answer alone does not do that.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        }
        // The request code is taken from the last request, so the answer reaches the request that
        // RxQRCode made.
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[]{CAMERA}, new int[]{grant});
    }

    /** Runs the started capture screen on a camera frame showing the text's QR code, and routes its result back. */
    private void scan(Class<? extends CaptureActivity> screen, String text) throws Exception {
        // Taking the intent off the queue means each scan consumes exactly one started screen.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the capture screen has opened its camera by now.
        ActivityController<? extends CaptureActivity> capture = Robolectric.buildActivity(screen, started).setup();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        // An NV21 frame holds the 640·480 luminance bytes followed by half as many chroma bytes,
        // giving 460800 in all. Only luminance is written, with 0 for dark modules and 255 for
        // light ones, since decoding reads that plane.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                nv21[y * 640 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The capture screen keeps its camera private, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        // The frame goes to the preview callback registered in onResume, which sets the result and
        // finishes once it decodes a code.
        shadowOf(camera).invokePreviewCallback(nv21);
        // Relaying the capture screen's result code and intent to the host completes the pending
        // request.
        shadowOf(host).receiveResult(started, shadowOf(capture.get()).getResultCode(),
                shadowOf(capture.get()).getResultIntent());
    }

    /** Waits for the work on the new thread, running the main looper that delivers its result. */
    private static <T> TestObserver<T> await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.test();
        // At most 500 rounds of 10 ms, about 5 seconds; after that the observer is returned
        // unfinished and the assertions fail.
        for (int i = 0; i < 500 && !observer.isTerminated(); i++) {
            Thread.sleep(10);
            // Results posted to the main thread are delivered only when the test runs the looper's
            // queued tasks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return observer;
    }

    private static String save(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the file keeps the bitmap's pixels
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}

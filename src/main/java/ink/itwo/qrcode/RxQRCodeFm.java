/*
 * Headless fragment that runs the camera permission check and the scan activity for RxQRCode,
 * reporting through a callback. startScan saves the target class and checks the CAMERA permission.
 * If the permission is missing, it asks for it, and onRequestPermissionsResult calls startScan
 * again on grant, or shows a toast and cancels on denial. onActivityResult turns the scan
 * request's result into onResult or onCancel. The request codes 145 and 146 keep the permission
 * and scan flows apart.
 */
package ink.itwo.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.king.zxing.CaptureActivity;
import com.king.zxing.FlashlightCaptureActivity;

/**
 * RxJava二维码扫描，生成，识别
 */

public class RxQRCodeFm extends Fragment {
    public static final int REQUEST_CODE_PERMISSION = 145;
    public static final int REQUEST_CODE_SCAN = 146;

    //当前目标Class
    private Class<? extends CaptureActivity> targetClass;

    //回调器
    private RxQRCodeFmCallback callback;

    /**
     * 开始扫一扫
     */
    public void startScan(Class<? extends CaptureActivity> scanClass) {
        // Stored before the check, so that the retry after a grant starts the screen asked for.
        this.targetClass = scanClass;
        // Without the permission nothing launches yet; the retry comes from
        // onRequestPermissionsResult.
        if (!checkPermissions()) {
            return;
        }
        // A null target picks FlashlightCaptureActivity; targetClass keeps the null, so the retry
        // after a grant also falls back to it.
        if (scanClass == null) {
            scanClass = FlashlightCaptureActivity.class;
        }
        startActivityForResult(new Intent(getActivity(), scanClass), REQUEST_CODE_SCAN);
    }

    /**
     * 动态权限检测，返回true表示成功，返回false：只可能是在申请权限中，等待结果回调
     */
    protected boolean checkPermissions() {
        String permission = Manifest.permission.CAMERA;
        if (ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Requested through the fragment, so the answer arrives in this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A different request code or an empty grantResults array goes to the else branch and
        // cancels.
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length != 0) {
            //权限检测是否通过
            boolean hasPermission = true;
            // Every entry must be granted; one denial makes hasPermission false. Only CAMERA is
            // requested, so there is normally one entry.
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }

            if (hasPermission) {
                //权限通过，进行业务
                startScan(targetClass);
            } else {
                Toast.makeText(getContext(), "扫码需要您授予照相机权限", Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        } else {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful scan reaches onResult; backing out of the scan screen cancels.
        if (REQUEST_CODE_SCAN == requestCode && resultCode == Activity.RESULT_OK) {
            // data is dereferenced, so an OK result must carry an Intent; the text comes from the
            // "SCAN_RESULT" extra.
            String result = data.getStringExtra("SCAN_RESULT");
            if (callback != null) {
                callback.onResult(result);
            }
        } else if (REQUEST_CODE_SCAN == requestCode && callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Replaces any earlier callback and returns this for chaining.
     */
    public RxQRCodeFm setCallback(RxQRCodeFmCallback callback) {
        this.callback = callback;
        return this;
    }

    //客户端回调实现借口
    public interface RxQRCodeFmCallback {
        /**
         * 扫码结果
         */
        void onResult(String result);

        /**
         * 操作取消或权限被拒绝
         */
        void onCancel();
    }
}

/*
 * Exposes QR and Code 128 generation, image decoding and camera scanning as RxJava Observables.
 * The three static methods emit their input, run the work on a new thread and deliver the result
 * on the Android main thread. An instance attaches a headless RxQRCodeFm under a fixed tag to an
 * activity's or fragment's FragmentManager. Each subscription to execute saves its emitter in a
 * shared field, gives the fragment the shared callback and starts a scan. The callback emits the
 * result or only completes, then removes the fragment. Because a single field holds the emitter,
 * only the most recent subscription receives the outcome.
 */
package ink.itwo.qrcode;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.king.zxing.CaptureActivity;
import com.king.zxing.util.CodeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * RxJava 二维码扫描，生成，识别方案
 */

public class RxQRCode {
    //取消状态
    public static final int STATE_CANCEL = 148;
    //权限状态
    public static final int STATE_PERMISSIONS = 147;
    //Fragment标记
    private static final String RX_QR_CODE_TAG ="RX_QR_CODE_TAG";

    /**
     * 创建二维码图片
     * @param qrCode 二维码内容文本
     * @return 图片
     */
    public static Observable<Bitmap> createQRCode(String qrCode) {
        // just emits on the subscribing thread; observeOn placed before flatMap moves the
        // CodeUtils call to a new thread, and the final observeOn returns the bitmap to the main
        // thread.
        return Observable.just(qrCode)
                .observeOn(Schedulers.newThread())
                .flatMap(new Function<String, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(String content) throws Exception {
                        Bitmap qrCodeBitmap = CodeUtils.createQRCode(content, 600);
                        return Observable.just(qrCodeBitmap);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 创建128条形
     * @param content 128条形码数字
     */
    public static Observable<Bitmap> createBarCode(String content) {
        return Observable.just(content)
                .observeOn(Schedulers.newThread())
                .flatMap(new Function<String, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(String content) throws Exception {
                        // Encodes as CODE_128, passing 800 and 200 as the width and height
                        // arguments.
                        Bitmap bitmap = CodeUtils.createBarCode(content, BarcodeFormat.CODE_128, 800, 200, null, true);
                        return Observable.just(bitmap);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 识别图片上的二维码
     * @param photoPath 图片文件路径
     */
    public static Observable<String> parseCode(String photoPath) {
        // In RxJava 2, if the decoder returns null, Observable.just throws NullPointerException,
        // so the stream ends in onError rather than emitting.
        return Observable.just(photoPath)
                .observeOn(Schedulers.newThread())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String photoPath) throws Exception {
                        // Decoding reads the file off the main thread.
                        String result = CodeUtils.parseCode(photoPath);
                        return Observable.just(result);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    //FragmentManager
    private FragmentManager fragmentManager;
    /**
     * The fragment this instance drives; initFm replaces it with the tagged fragment or a new one
     * on construction and on every subscribe.
     */
    private RxQRCodeFm fragment;

    public RxQRCode(AppCompatActivity activity) {
        fragmentManager = activity.getSupportFragmentManager();
        initFm();
    }

    /**
     * Uses the child FragmentManager, so the helper fragment and its results belong to this
     * fragment rather than its activity.
     */
    public RxQRCode(Fragment fragment) {
        fragmentManager = fragment.getChildFragmentManager();
        initFm();
    }

    private void initFm() {
        // An existing fragment under the tag is reused; each subscription hands it this instance's
        // callback.
        fragment = findFragment(fragmentManager);
        boolean isNewInstance = fragment == null;

        if (isNewInstance) {
            fragment = new RxQRCodeFm();
            fragment.setCallback(onCallback);
            // commitAllowingStateLoss lets the add go through even after state is saved.
            fragmentManager.beginTransaction().add(fragment, RX_QR_CODE_TAG).commitAllowingStateLoss();
            // Runs the add at once, so the fragment is attached before startScan needs its
            // activity and context.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Emitter of the latest subscription; the callback writes to it, and it stays null until the
     * first subscribe.
     */
    protected ObservableEmitter<String> observableEmitter;

    /**
     * 打开摄像机，扫描二维码
     */
    public Observable<String> execute() {
        // Nothing starts until subscription, and each subscribe launches a new scan, adding the
        // helper fragment again after a finished one.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                observableEmitter = emitter;
                initFm();
                if (fragment != null) {
                    fragment.setCallback(onCallback);
                    fragment.startScan(null);
                }
            }
        });
    }

    /**
     * 打开摄像机，扫描二维码
     * @param scanClass 扫描Activity
     */
    public Observable<String> execute(final Class<? extends CaptureActivity> scanClass) {
        // Same flow as execute(), but the fragment launches the given capture activity; a null
        // class falls back to the fragment's default.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                observableEmitter = emitter;
                initFm();
                if (fragment != null) {
                    fragment.setCallback(onCallback);
                    fragment.startScan(scanClass);
                }
            }
        });
    }

    /**
     * Both outcomes complete the stream and remove the helper fragment, so the next scan adds a
     * fresh one.
     */
    private RxQRCodeFm.RxQRCodeFmCallback onCallback = new RxQRCodeFm.RxQRCodeFmCallback() {
        @Override
        public void onResult(String result) {
            // onNext comes before onComplete, so the subscriber gets the scanned text before the
            // stream ends.
            observableEmitter.onNext(result);
            observableEmitter.onComplete();
            //业务完成，移除fm
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }

        @Override
        public void onCancel() {
            // Cancel or a denied permission completes the stream without emitting any value.
            observableEmitter.onComplete();
            //业务完成，移除fm
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    };

    /**
     * Returns null when no fragment has been added under the tag.
     */
    private RxQRCodeFm findFragment(FragmentManager fragmentManager) {
        return (RxQRCodeFm) fragmentManager.findFragmentByTag(RX_QR_CODE_TAG);
    }
}

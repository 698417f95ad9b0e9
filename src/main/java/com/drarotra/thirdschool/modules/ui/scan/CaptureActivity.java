/*
 * Scans barcodes from the camera preview. The camera is opened in onResume and released in
 * onPause, and attached to the SurfaceView by whichever comes last: onResume or surfaceCreated.
 * Each preview frame is decoded with a zxing reader limited to QR and common 1D formats; the first
 * decoded text ends the screen with RESULT_OK and a barCode extra. Frames with no code are ignored
 * and scanning goes on.
 */
package com.drarotra.thirdschool.modules.ui.scan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫码: 相机预览的每一帧用 zxing 解析(二维码和一维码), 读到的第一个码以 barCode 返回
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * One reader for all frames; hints are set once in onCreate and state is reset after every
     * attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opened on each resume and released on each pause, since the camera can be held by
            // one client at a time; if opening throws, the screen closes without a result.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("CaptureActivity", "camera unavailable", e);
            finish();
            return;
        }
        // Rotates only what is shown for portrait; frames passed to onPreviewFrame stay in the
        // sensor's orientation.
        mCamera.setDisplayOrientation(90);
        // Frames arrive on the thread that opened the camera, the main thread here.
        mCamera.setPreviewCallback(this);
        // On first launch the surface may not exist yet, so this call does nothing and
        // surfaceCreated attaches it later; after a pause the surface already exists and it
        // attaches here.
        setPreviewDisplay();
        mCamera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before stopping so no frame reaches this activity after
            // release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Takes the whole frame, width by height, as luminance; with the default NV21 preview
        // format the first width*height bytes are the Y plane this source reads.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("barCode", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // 这一帧没有码
        } finally {
            // Runs after success and failure alike so state from one frame does not carry into the
            // next.
            mReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        setPreviewDisplay();
    }

    private void setPreviewDisplay() {
        if (mCamera == null || mSurfaceHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            Log.e("CaptureActivity", "preview display", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder makes later setPreviewDisplay calls skip until a new surface is
        // created.
        mSurfaceHolder = null;
    }
}

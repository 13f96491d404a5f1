/*
 * Full-screen portrait activity that scans QR codes with the back camera and turns the first code
 * that parses into a DeviceInfo. setupScanner builds a QR-only BarcodeDetector that feeds
 * DetectionProcessor, and a CameraSource on top of it. SurfaceCallback starts the camera once the
 * preview surface exists and stops it when the surface goes away. On a match the device becomes
 * GlobalState's pending item and the activity finishes with RESULT_OK; otherwise a handler message
 * changes the status text.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.DeviceCodec;

public class QRScanner extends BaseActivity
{
    private BarcodeDetector detector = null;
    private CameraSource cameraSource = null;
    private SurfaceView cameraPreview = null;
    private TextView resultText = null;

    private void setupScanner()
    {
        // The requested preview size is the screen size in pixels; CameraSource uses the closest
        // size the camera supports.
        final int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = this.getResources().getDisplayMetrics().heightPixels;

        this.resultText.setText(Localization.translate("l10n_qr_not_found"));

        BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(this);
        detectorBuilder.setBarcodeFormats(Barcode.QR_CODE);

        this.detector = detectorBuilder.build();
        // Detections from every camera frame go to DetectionProcessor.
        this.detector.setProcessor(new DetectionProcessor());

        CameraSource.Builder cameraBuilder = new CameraSource.Builder(this, this.detector);
        cameraBuilder.setAutoFocusEnabled(true);
        cameraBuilder.setFacing(CameraSource.CAMERA_FACING_BACK);
        cameraBuilder.setRequestedPreviewSize(screenWidth, screenHeight);

        this.cameraSource = cameraBuilder.build();

        // The camera is not started here; it waits for surfaceCreated, because start needs a ready
        // surface holder.
        this.cameraPreview.getHolder().addCallback(new SurfaceCallback());
    }

    /*
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_qr_scanner);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(Localization.translate("l10n_add_device_qr"));

        ImageButton closeButton = findViewById(R.id.close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.cameraPreview = this.findViewById(R.id.camera_preview);
        this.resultText = this.findViewById(R.id.result_text);

        this.setupScanner();
    }

    /*
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // setupScanner creates both objects together, so a non-null camera source also means there
        // is a detector to release.
        if (this.cameraSource != null)
        {
            this.cameraSource.release();
            this.detector.release();
        }
    }

    @Override
    protected boolean onHandleMessage(Message message)
    {
        // The same message code that receiveDetections sends when none of the detected codes
        // parse.
        if (message.what == 43803152)
        {
            this.resultText.setText(Localization.translate("l10n_invalid_qr_code"));
        }

        return false;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            try
            {
                // Start the camera source immediately. Since this is called the first time the preview surface is ready.
                cameraSource.start(cameraPreview.getHolder());
            }
            catch (SecurityException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                Toast.makeText(getBaseContext(), "ERROR: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                cameraPreview = findViewById(R.id.camera_preview);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // Needed to implement SurfaceHolder.Callback, but does not need to do anything here.
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // The camera stops with the surface, and surfaceCreated starts it again if the surface
            // comes back.
            cameraSource.stop();
        }
    }

    private class DetectionProcessor implements Detector.Processor<Barcode>
    {
        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections)
        {
            // The status text is changed through handler rather than directly from this callback.
            final SparseArray<Barcode> dataList = detections.getDetectedItems();

            if (dataList == null || dataList.size() < 1)
            {
                return;
            }

            for (int i = 0; i < dataList.size(); ++i)
            {
                final Barcode barcode = dataList.valueAt(i);
                // The first code that parses wins; its deviceUuid is cleared before the device is
                // handed over as the pending item.
                final DeviceInfo info = DeviceCodec.parseQrCode(barcode.displayValue);

                if (info == null)
                {
                    continue;
                }

                info.deviceUuid = null;

                GlobalState.setPendingItem(info);
                QRScanner.this.setResult(RESULT_OK);
                QRScanner.this.finish();
                return;
            }

            // Reached only when a frame had codes but none of them parsed; frames with no codes
            // return early and leave the text unchanged.
            handler.sendEmptyMessage(43803152);
        }

        @Override
        public void release()
        {
            // Method stub only.
        }
    }
}

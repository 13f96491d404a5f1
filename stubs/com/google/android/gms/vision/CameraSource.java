package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Mobile Vision's CameraSource; play-services-vision is not served here and a
 * camera is a device. It can be started, stopped and released. The picture "in front of
 * the camera" is set with supplyFrame: a started source hands it to its detector, at start and whenever a
 * new one is supplied.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private static final List<CameraSource> started = new ArrayList<>();
    private static Bitmap frame = null;

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Sets the frame the camera sees and hands it to every started source's detector. */
    public static void supplyFrame(Bitmap bitmap) {
        List<CameraSource> sources;
        synchronized (started) {
            frame = bitmap;
            sources = new ArrayList<>(started);
        }
        for (CameraSource source : sources) {
            source.detector.receiveFrame(bitmap);
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        Bitmap current;
        synchronized (started) {
            if (!started.contains(this)) {
                started.add(this);
            }
            current = frame;
        }
        if (current != null) {
            detector.receiveFrame(current);
        }
        return this;
    }

    public void stop() {
        synchronized (started) {
            started.remove(this);
        }
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            return this;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}

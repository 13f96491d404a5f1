package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Mobile Vision's CameraSource (shrunk name vision.a_2); play-services-vision is not
 * served here and a camera is a device. It can be started, stopped and released. The picture "in front of
 * the camera" is set with supplyFrame: a started source hands it to its detector, at start and whenever a
 * new one is supplied.
 */
public class a_2 {
    private static final List<a_2> started = new ArrayList<>();
    private static Bitmap frame = null;

    private final b_2<?> detector;

    private a_2(b_2<?> detector) {
        this.detector = detector;
    }

    /** Sets the frame the camera sees and hands it to every started source's detector. */
    public static void supplyFrame(Bitmap bitmap) {
        List<a_2> sources;
        synchronized (started) {
            frame = bitmap;
            sources = new ArrayList<>(started);
        }
        for (a_2 source : sources) {
            source.detector.receiveFrame(bitmap);
        }
    }

    /** start(SurfaceHolder) */
    public a_2 a(SurfaceHolder holder) throws IOException {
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

    /** stop */
    public void b() {
        synchronized (started) {
            started.remove(this);
        }
    }

    /** release */
    public void a() {
        b();
    }

    /** CameraSource.Builder */
    public static class a_3 {
        private final b_2<?> detector;

        public a_3(Context context, b_2<?> detector) {
            this.detector = detector;
        }

        /** setAutoFocusEnabled */
        public a_3 a(boolean autoFocus) {
            return this;
        }

        /** setFacing */
        public a_3 a(int facing) {
            return this;
        }

        /** setRequestedPreviewSize */
        public a_3 a(int width, int height) {
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2(detector);
        }
    }
}

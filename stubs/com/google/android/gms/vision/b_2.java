package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Stand-in for Google Mobile Vision's Detector (shrunk name vision.b_2); play-services-vision is not served
 * here. A detector finds items in the camera frames it is given (receiveFrame) and hands each batch to its
 * processor, on the caller's thread.
 */
public abstract class b_2<T> {
    private b_3<T> processor = null;

    /** Finds the items in one frame, keyed by an id. */
    public abstract SparseArray<T> detect(Bitmap frame);

    /** isOperational */
    public boolean a() {
        return true;
    }

    /** release: the processor is released too */
    public void b() {
        b_3<T> current = processor;
        processor = null;
        if (current != null) {
            current.a();
        }
    }

    /** setProcessor */
    public void a(b_3<T> processor) {
        this.processor = processor;
    }

    /** Runs detection on a frame and hands the detections to the processor. */
    public void receiveFrame(Bitmap frame) {
        b_3<T> current = processor;
        if (current != null) {
            current.a(new a_2<T>(detect(frame)));
        }
    }

    /** Detector.Detections */
    public static class a_2<T> {
        private final SparseArray<T> items;

        public a_2(SparseArray<T> items) {
            this.items = items;
        }

        /** getDetectedItems */
        public SparseArray<T> a() {
            return items;
        }
    }

    /** Detector.Processor: a(Detections) = receiveDetections, a() = release */
    public interface b_3<T> {
        void a(a_2<T> detections);

        void a();
    }
}

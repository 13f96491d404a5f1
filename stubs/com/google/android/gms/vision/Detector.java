package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Stand-in for Google Mobile Vision's Detector; play-services-vision is not served here. A detector
 * finds items in the camera frames it is given (receiveFrame) and hands each batch to its processor, on
 * the caller's thread.
 */
public abstract class Detector<T> {
    private Processor<T> processor = null;

    /** Finds the items in one frame, keyed by an id. */
    public abstract SparseArray<T> detect(Bitmap frame);

    public boolean isOperational() {
        return true;
    }

    /** The processor is released too. */
    public void release() {
        Processor<T> current = processor;
        processor = null;
        if (current != null) {
            current.release();
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Runs detection on a frame and hands the detections to the processor. */
    public void receiveFrame(Bitmap frame) {
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<T>(detect(frame)));
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}

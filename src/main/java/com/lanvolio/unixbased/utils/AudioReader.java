/*
 * Captures mono 16-bit PCM from the microphone on a background thread and hands it to a
 * ReaderCallback in fixed-size frames. start builds the AudioRecord, two short buffers of
 * frameSize samples and a thread that runs readLoop. readLoop fills one buffer at a time; when a
 * buffer is full it switches to the other, turns the full one into little-endian bytes and passes
 * them to onData on the reader thread. The caller and the reader thread share the running flag:
 * stop clears it, waits for the thread to end and only then releases the recorder.
 */
package com.lanvolio.unixbased.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;

import com.lanvolio.unixbased.common.AppConfig;

public class AudioReader {
    /**
     * Two frame buffers used in turn; bufferIndex (0 or 1) picks the one being filled, and
     * writePos is how many samples it holds so far.
     */
    private short[][] buffers = null;
    private int bufferIndex = 0;
    private int writePos = 0;
    private int frameSize = 0;
    private ReaderCallback callback = null;
    /**
     * volatile because start and stop write it on the caller's thread while readLoop polls it on
     * the reader thread.
     */
    private volatile boolean running = false;
    private Thread readerThread = null;
    private AudioRecord	recorder;

    private void readLoop() {
        try {
            int waitMs	 = 200;
            // Checks the state up to four times, 50 ms apart, so a recorder that initializes late
            // still gets about 200 ms before the check below reports error code 1.
            while (waitMs > 0 && (recorder.getState() != AudioRecord.STATE_INITIALIZED)) {
                Thread.sleep(50);
                waitMs -= 50;
            }
        } catch (InterruptedException e) {
            // collected by final check
        }
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("3R_AudioReader", "Audio reader failed to initialize");
            dispatchError(1);
            running = false;
            return;
        }
        try {
            if (AppConfig.DEBUG) Log.i("3R_AudioReader", "Reader: Start Recording");
            recorder.startRecording();
            short data[];
            while (running) {
                int offset = writePos;
                int fragSize = frameSize;
                int remain = fragSize - offset;
                // remain is never larger than frameSize, so a read fills at most the rest of the
                // current buffer; for example, frameSize 160 and writePos 100 give a read of 60.
                int readCount = frameSize > remain ? remain : frameSize;
                data = buffers[bufferIndex];
                synchronized (data) {
                    int count = recorder.read(data, offset, readCount);
                    // stop can clear running while read blocks; returning here drops the late
                    // frame, and the finally block still stops the recorder.
                    if (!running)	{
                        return;
                    }
                    // A negative count is a read error; it is reported as code 2 and ends the
                    // loop.
                    if (count < 0) {
                        Log.e("3R_AudioReader", "Audio read failed: error " + count);
                        dispatchError(2);
                        running = false;
                        return;
                    }
                    // Worked example: with frameSize 160, writePos 100 and count 60, total is 160,
                    // so the buffer is full, the index switches (0 to 1 or 1 to 0) and writePos
                    // resets to 0; with count 40, writePos becomes 140 and the next read continues
                    // in the same buffer.
                    int total = offset + count;
                    boolean flipped =  total >= fragSize;
                    if (flipped) {
                        bufferIndex = (bufferIndex + 1) & 1;
                        writePos = 0;
                    } else {
                        writePos = total;
                    }
                    if (flipped) {
                        // data still points at the full buffer, and toBytes empties it before that
                        // buffer comes round again.
                        byte[] bytes = toBytes(data);
                        dispatchBytes(bytes, bytes.length);
                    }
                }
            }
        } finally {
            if (AppConfig.DEBUG) Log.i("3R_AudioReader", "Reader: Stop Recording");
            // Stops the recorder only if it is recording, which also covers an exit where
            // startRecording did not take effect.
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        }
    }

    /**
     * Each call makes a new recorder, new buffers and a new thread; the callback runs on the
     * thread named "Audio Reader".
     */
    public void start(int sampleRate, int frameSize, ReaderCallback callback) {
        if (AppConfig.DEBUG) Log.i("3R_AudioReader", "Reader: Start Thread");
        synchronized (this) {
            // The recorder's internal buffer is twice the platform minimum for mono 16-bit input
            // at this rate.
            int recordBufSize = 2 * AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Below API level 16 (JELLY_BEAN) the VOICE_COMMUNICATION source is used; from 16 on,
            // VOICE_RECOGNITION.
            int mic = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION :
                    android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION;
            recorder = new AudioRecord(mic,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordBufSize);
            this.frameSize = frameSize;
            buffers = new short[2][this.frameSize];
            bufferIndex = writePos = 0;
            this.callback = callback;
            running = true;
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            }, "Audio Reader");
            readerThread.start();
        }
    }

    public void stop() {
        if (AppConfig.DEBUG) Log.i("3R_AudioReader", "Reader: Signal Stop");
        synchronized (this) {
            running = false;
        }
        boolean interrupted = false;
        // Keeps joining after an interrupt, so the recorder below is released only after the
        // reader thread has ended.
        while (readerThread != null && readerThread.isAlive()) {
            try {
                readerThread.join();
            } catch (InterruptedException ie) {
                // Release still waits for the reader; the interrupt is passed on below.
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        readerThread = null;
        synchronized (this) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
        if (AppConfig.DEBUG) Log.i("3R_AudioReader", "Reader: Thread Stopped");
    }

    /**
     * Converts a short array to a byte array. Clears shorts for each iteration.
     */
    private byte[] toBytes(short[] shortArray) {
        byte[] array = new byte[shortArray.length * 2];
        int len = shortArray.length;
        for (int i = 0; i < len; i++) {
            // Little-endian order, low byte first: 0x1234 gives 0x34 then 0x12, and -2 (0xFFFE)
            // gives 0xFE then 0xFF.
            array[i << 1] = (byte) ((shortArray[i] & 0x00FF));
            array[(i << 1) + 1] = (byte) (shortArray[i] >> 8);
            shortArray[i] = 0;
        }
        return array;
    }

    private void dispatchBytes(byte[] data, int size) {
        callback.onData(data, size);
    }

    private void dispatchError(int errorCode) {
        callback.onError(errorCode);
    }

    /**
     * onError receives 1 or 2 from readLoop; onData receives arrays of 2 × frameSize bytes
     * together with their full length.
     */
    public static abstract class ReaderCallback {
        public abstract void onError(int code);
        public abstract void onData(byte[] recorded, int length);
    }
}

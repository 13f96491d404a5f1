package com.google.android.gms.vision.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.RGBLuminanceSource;

import java.util.Collections;

/**
 * Stand-in for Google Mobile Vision's BarcodeDetector (shrunk name vision.d.b_2); play-services-vision is not
 * served here. It decodes QR codes (the only format the app asks for, 256 = QR_CODE) with zxing from the
 * frames it is given.
 */
public class b_2 extends com.google.android.gms.vision.b_2<com.google.android.gms.vision.d.a_2> {
    private b_2() {
    }

    @Override
    public SparseArray<com.google.android.gms.vision.d.a_2> detect(Bitmap frame) {
        SparseArray<com.google.android.gms.vision.d.a_2> found = new SparseArray<>();
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            com.google.android.gms.vision.d.a_2 barcode = new com.google.android.gms.vision.d.a_2();
            barcode.c = result.getText();
            found.put(0, barcode);
        } catch (ReaderException ex) {
            // no QR code in this frame
        }
        return found;
    }

    /** BarcodeDetector.Builder */
    public static class a_2 {
        public a_2(Context context) {
        }

        /** setBarcodeFormats */
        public a_2 a(int formats) {
            return this;
        }

        /** build */
        public b_2 a() {
            return new b_2();
        }
    }
}

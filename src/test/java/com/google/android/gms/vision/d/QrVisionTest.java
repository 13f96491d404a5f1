package com.google.android.gms.vision.d;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.a_2;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.utils.DeviceCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A device drawn as a QR code by DeviceCodec and read back by the barcode detector, as QRScanner sets it up. */
@RunWith(RobolectricTestRunner.class)
public class QrVisionTest {

    @Test
    public void deviceQrCodeIsDecodedFromCameraFrame() throws Exception {
        DeviceInfo device = new DeviceInfo();
        device.setAddress("dvr.example.net", 8010);
        device.user = "admin";
        device.password = "secret";
        device.serial = "Front door";
        Bitmap qr = DeviceCodec.createQrBitmap(DeviceCodec.toFormString(device), 300, 300);

        final List<String> values = new ArrayList<>();
        b_2 detector = new b_2.a_2(RuntimeEnvironment.getApplication()).a(256).a();
        detector.a(new com.google.android.gms.vision.b_2.b_3<com.google.android.gms.vision.d.a_2>() {
            @Override
            public void a(com.google.android.gms.vision.b_2.a_2<com.google.android.gms.vision.d.a_2> detections) {
                SparseArray<com.google.android.gms.vision.d.a_2> items = detections.a();
                for (int i = 0; i < items.size(); i++) {
                    values.add(items.valueAt(i).c);
                }
            }

            @Override
            public void a() {
            }
        });
        a_2 camera = new a_2.a_3(RuntimeEnvironment.getApplication(), detector).a(true).a(0).a(640, 480).a();
        camera.a(null);
        a_2.supplyFrame(qr);
        camera.a();
        detector.b();

        assertEquals(1, values.size());
        DeviceInfo decoded = DeviceCodec.parseQrCode(values.get(0));
        assertEquals("dvr.example.net", decoded.getPreferredHost());
        assertEquals(8010, decoded.getPreferredPort());
        assertEquals("admin", decoded.user);
        assertEquals("secret", decoded.password);
        assertEquals("Front door", decoded.serial);
    }
}

/*
 * Builds a Barcode.Email parcel by hand with SafeParcelWriter and reads it back through
 * EmailCreator. The first test writes fields out of id order, plus id 9, which no assert maps to a
 * field. It expects ids 2, 3 and 4 to land in type, address and subject, and body to stay null.
 * The second test omits the object header and expects a ParseException.
 */
package com.google.android.gms.vision.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EmailCreator, the Barcode.Email parcel creator, on the served SafeParcelReader. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeEmailCreatorTest {

    @Test
    public void readsFieldsInAnyOrderAndSkipsUnknownOnes() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 4, "Hello", false);
        SafeParcelWriter.writeInt(parcel, 2, 1);
        SafeParcelWriter.writeLong(parcel, 9, 42L);
        SafeParcelWriter.writeString(parcel, 3, "user@example.org", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        // Rewinds to the header start; without this the read would begin after the last written
        // byte.
        parcel.setDataPosition(0);

        Barcode.Email email = new EmailCreator().createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1, email.type);
        assertEquals("user@example.org", email.address);
        assertEquals("Hello", email.subject);
        assertNull(email.body);
    }

    @Test(expected = SafeParcelReader.ParseException.class)
    public void parcelWithoutObjectHeaderIsRefused() {
        Parcel parcel = Parcel.obtain();
        SafeParcelWriter.writeInt(parcel, 2, 1);
        parcel.setDataPosition(0);
        try {
            new EmailCreator().createFromParcel(parcel);
        } finally {
            // Recycles the parcel even when the expected exception leaves createFromParcel.
            parcel.recycle();
        }
    }
}

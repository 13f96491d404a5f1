package com.google.android.gms.vision.d;

/**
 * Stand-in for Google Mobile Vision's Barcode (shrunk name vision.d.a_2); play-services-vision is not served
 * here. c is the value read from the code; f is Barcode.Email, which the parcel creator i builds.
 */
public class a_2 {
    /** displayValue */
    public String c;

    /** Barcode.Email */
    public static class f {
        public int type;
        public String address;
        public String subject;
        public String body;

        public f(int type, String address, String subject, String body) {
            this.type = type;
            this.address = address;
            this.subject = subject;
            this.body = body;
        }
    }
}

package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Google Mobile Vision's Barcode; play-services-vision is not served here. displayValue is
 * the value read from the code; Email is what EmailCreator reads from a parcel.
 */
public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;

    public static class Email {
        public int type;
        public String address;
        public String subject;
        public String body;

        public Email(int type, String address, String subject, String body) {
            this.type = type;
            this.address = address;
            this.subject = subject;
            this.body = body;
        }
    }
}

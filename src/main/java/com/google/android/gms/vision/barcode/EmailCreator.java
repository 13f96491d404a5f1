package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Field ids 2 to 5 are read in any order until the parcel's end position.
 */
public final class EmailCreator
  implements Parcelable.Creator<Barcode.Email>
{
  @Override
  public final Barcode.Email createFromParcel(Parcel parcel)
  {
    // Fields missing from the parcel keep these defaults, 0 and null.
    String address = null;
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int type = 0;
    String subject = null;
    String body = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 2: 
        type = SafeParcelReader.readInt(parcel, header);
        break;
      case 3: 
        address = SafeParcelReader.createString(parcel, header);
        break;
      case 4: 
        subject = SafeParcelReader.createString(parcel, header);
        break;
      case 5: 
        body = SafeParcelReader.createString(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // Arguments go in field-id order 2, 3, 4, 5, not the order the locals were declared.
    return new Barcode.Email(type, address, subject, body);
  }
  
  @Override
  public final Barcode.Email[] newArray(int size)
  {
    return new Barcode.Email[size];
  }
}

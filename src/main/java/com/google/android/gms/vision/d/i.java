package com.google.android.gms.vision.d;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Field ids 2 to 5 are read in any order until the parcel's end position.
 */
public final class i
  implements Parcelable.Creator<a_2.f>
{
  @Override
  public final a_2.f createFromParcel(Parcel paramParcel)
  {
    // Fields missing from the parcel keep these defaults, 0 and null.
    String str1 = null;
    int i = SafeParcelReader.validateObjectHeader(paramParcel);
    int j = 0;
    String str2 = null;
    String str3 = null;
    while (paramParcel.dataPosition() < i)
    {
      int k = SafeParcelReader.readHeader(paramParcel);
      switch (SafeParcelReader.getFieldId(k))
      {
      default: 
        SafeParcelReader.skipUnknownField(paramParcel, k);
        break;
      case 2: 
        j = SafeParcelReader.readInt(paramParcel, k);
        break;
      case 3: 
        str1 = SafeParcelReader.createString(paramParcel, k);
        break;
      case 4: 
        str2 = SafeParcelReader.createString(paramParcel, k);
        break;
      case 5: 
        str3 = SafeParcelReader.createString(paramParcel, k);
      }
    }
    SafeParcelReader.ensureAtEnd(paramParcel, i);
    // Arguments go in field-id order 2, 3, 4, 5, not the order the locals were declared.
    return new a_2.f(j, str1, str2, str3);
  }
  
  @Override
  public final a_2.f[] newArray(int paramInt)
  {
    return new a_2.f[paramInt];
  }
}

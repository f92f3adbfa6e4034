/*
 * Error payload of code, sub-code, details and message that can travel in an Android Parcel.
 * writeToParcel and the private Parcel constructor must use the same order: int code, int subCode,
 * then the details and message strings. Any mismatch shifts every later field.
 */
package com.galdetix.net.data;

import android.os.Parcel;
import android.os.Parcelable;

public class C4Error implements Parcelable
{
    private int code;
    private int subCode;
    private String details;
    private String message;

    public int getCode()
    {
        return code;
    }

    public String getDetails()
    {
        return details;
    }

    public String getMessage()
    {
        return message;
    }

    public int getSubCode()
    {
        return subCode;
    }

    @Override
    public int describeContents()
    {
        // Holds no file descriptors, so no content flags.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(code);
        dest.writeInt(subCode);
        dest.writeString(details);
        dest.writeString(message);
    }

    public static Parcelable.Creator<C4Error> CREATOR = new Parcelable.Creator<C4Error>()
    {
        @Override
        public C4Error createFromParcel(Parcel in)
        {
            // Delegates to the private constructor, which reads in writeToParcel order.
            return new C4Error(in);
        }

        @Override
        public C4Error[] newArray(int size)
        {
            return new C4Error[size];
        }
    };

    /**
     * Leaves code and subCode at 0 and both strings null until filled by deserialization.
     */
    public C4Error()
    {
        super();
    }

    private C4Error(Parcel in)
    {
        code = in.readInt();
        subCode = in.readInt();
        details = in.readString();
        message = in.readString();
    }
}

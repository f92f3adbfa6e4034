/*
 * Turns connection failures into a pair of string resource ids for a dialog title and body, and
 * keeps the status code and sub-code alongside them. Every factory ends in newMessage(int, int,
 * int, int). The exception form picks codes by cause, and the C4Error form reads the error's code
 * and sub-code. The integer form maps the status, and for 403 the sub-code, onto resources,
 * falling back to the caller's defaults. The result is immutable and Parcelable, so it can travel
 * in a Bundle.
 */
package com.galdetix.commonui.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdetix.commonui.R;
import com.galdetix.connection.ConnectionException;
import com.galdetix.net.data.C4Error;

import java.net.HttpURLConnection;

/**
 * Struct containing all the data necessary to display a connection error to the user including
 * the title string, and body string, and all associated error codes.
 */
public class ErrorMessage implements Parcelable
{
    public static final String EXTRA_ERROR_MESSAGE = "com.galdetix.app.extras.ERROR_MESSAGE";

    /**
     * Causes 0 to 3 use fixed codes and cause 4 delegates to the exception's C4Error. Any other
     * position gets 403 with sub-code 0, which the inner switch maps to the generic unauthorized
     * text.
     */
    public static ErrorMessage newMessage(ConnectionException ce)
    {
        ErrorMessage result;
        // Dispatch on the position of the cause within ConnectionErrorCause
        switch (ce.getConnectionErrorCause().ordinal())
        {
            // Ordinal 0 yields 408, which the int overload maps to the no-remote-server message,
            // overriding the message passed here. Reordering the cause enum's constants changes
            // all of these mappings.
            case 0:
                result = newMessage(HttpURLConnection.HTTP_CLIENT_TIMEOUT, 0, R.string.com_no_connection_title, R.string.com_no_connection_message);
                break;
            // Status 23 matches no case in the int overload, so the positive ids passed here
            // survive its default branch unchanged.
            case 1:
                result = newMessage(
                    23,
                    0,
                    R.string.com_certificate_mismatch_exception_message,
                    R.string.com_common_name_mismatch_message);
                break;
            case 2:
                result = newMessage(
                    HttpURLConnection.HTTP_FORBIDDEN,
                    21,
                    R.string.com_no_connection_title,
                    R.string.com_4sight_subscription_needed);
                break;
            case 3:
                result = newMessage(
                    HttpURLConnection.HTTP_FORBIDDEN,
                    -6,
                    R.string.com_no_connection_title,
                    R.string.com_device_disabled_on_mydot);
                break;
            // If the exception holds a null error, the null branch of the C4Error overload gives
            // status 400 and the uncertain-error text.
            case 4:
                result = newMessage(ce.getError());
                break;
            default:
                result = newMessage(HttpURLConnection.HTTP_FORBIDDEN, 0, R.string.com_no_connection_title, R.string.com_no_connection_message);
                break;
        }

        return result;
    }

    /**
     * The generic defaults only show through where the status handling leaves a title or message
     * untouched.
     */
    public static ErrorMessage newMessage(C4Error error)
    {
        return newMessage(error, R.string.com_no_connection_title, R.string.com_no_connection_message);
    }

    public static ErrorMessage newMessage(C4Error error, int defaultTitleId, int defaultMessageId)
    {
        int statusCode, subCode;
        // A null error is treated as status 400, whose case overrides both defaults with the
        // uncertain-error pair. The sub-code slot here holds a string resource id, which only
        // surfaces through getSubCode.
        if (error == null)
        {
            statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
            subCode = R.string.com_no_connection_message;
            return newMessage(statusCode, subCode, defaultTitleId, defaultMessageId);
        }
        statusCode = error.getCode();
        subCode = error.getSubCode();

        return newMessage(statusCode, subCode, defaultTitleId, defaultMessageId);
    }

    /**
     * Starts from the default ids and lets the status code replace either or both. For example,
     * 403 with sub-code -9 replaces both with the com_no_wifi_no_ras pair, while 403 with -2
     * changes only the message and keeps the caller's title.
     */
    public static ErrorMessage newMessage(int statusCode, int subCode, int defaultTitleId, int defaultMessageId)
    {
        int title = defaultTitleId;
        int message = defaultMessageId;

        switch (statusCode)
        {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                title = R.string.com_no_connection_title;
                message = R.string.com_uncertain_error;
                break;
            // 401 keeps both defaults as given, even zero or negative ones, because it breaks
            // before the default branch's fallback checks.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                // Only 403 inspects the sub-code. Any unlisted sub-code gets the generic
                // unauthorized message under the caller's title, and -5 keeps both defaults.
                switch (subCode)
                {
                    case -2:
                        message = R.string.com_unable_to_authenticate;
                        break;

                    case -1:
                        message = R.string.com_unauthorized_controller_system;
                        break;

                    case -9:
                        title = R.string.com_no_wifi_no_ras_title;
                        message = R.string.com_no_wifi_no_ras_message;
                        break;

                    case -8:
                        title = R.string.com_wifi_no_ras_title;
                        message = R.string.com_wifi_no_ras_message;
                        break;

                    case -10:
                        title = R.string.com_wifi_no_internet_title;
                        message = R.string.com_wifi_no_internet_message;
                        break;

                    case -11:
                        title = R.string.com_airplane_mode_title;
                        message = R.string.com_airplane_mode_message;
                        break;

                    case 22:
                        message = R.string.com_no_sip_comm_with_controller;
                        break;

                    case 8:
                        title = R.string.com_device_disabled_title;
                        message = R.string.com_device_disabled_on_mydot;
                        break;

                    case -6:
                        message = R.string.com_device_disabled_on_mydot;
                        break;

                    case 15:
                        title = R.string.com_no_connection_title;
                        message = R.string.com_no_license_issued_on_mydot;
                        break;

                    case 21:
                        title = R.string.com_no_connection_title;
                        message = R.string.com_4sight_subscription_needed;
                        break;

                    case -7:
                        message = R.string.com_no_connection_to_remote_server;
                        break;

                    case -3:
                        message = R.string.com_no_services_found;
                        break;

                    case -5:
                        break;

                    default:
                        message = R.string.com_unauthorized;
                }

                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                title = R.string.com_no_connection_title;
                message = R.string.com_no_connection_message;
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                title = R.string.com_no_connection_title;
                message = R.string.com_webservice_exception;
                break;

            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                title = R.string.com_no_connection_title;
                message = R.string.com_no_connection_to_remote_server;
                break;

            // Unlisted statuses keep the caller's ids and replace only a non-positive one. For
            // example, 503 with title 0 and a valid message id yields the generic title and that
            // message.
            default:
                if (title <= 0)
                {
                    title = R.string.com_no_connection_title;
                }
                if (message <= 0)
                {
                    message = R.string.com_no_connection_message;
                }
                break;
        }

        return new ErrorMessage(statusCode, subCode, title, message);
    }

    private final int mStatusCode;
    private final int mSubCode;
    private final int mMessageId;
    private final int mTitleId;

    public int getMessageId()
    {
        return mMessageId;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public int getSubCode()
    {
        return mSubCode;
    }

    public int getTitleId()
    {
        return mTitleId;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes status, sub-code, message id, then title id, and the Parcel constructor reads them in
     * this same order. The int constructor takes title before message, so argument order and
     * parcel order differ.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(mStatusCode);
        parcel.writeInt(mSubCode);
        parcel.writeInt(mMessageId);
        parcel.writeInt(mTitleId);
    }


    private ErrorMessage(Parcel parcel)
    {
        this.mStatusCode = parcel.readInt();
        this.mSubCode = parcel.readInt();
        this.mMessageId = parcel.readInt();
        this.mTitleId = parcel.readInt();
    }

    private ErrorMessage(int statusCode, int subCode, int titleId, int messageId)
    {
        this.mStatusCode = statusCode;
        this.mSubCode = subCode;
        this.mTitleId = titleId;
        this.mMessageId = messageId;
    }


    /**
     * Android's Parcelable machinery looks up this static CREATOR to rebuild instances through the
     * Parcel constructor.
     */
    public static Creator<ErrorMessage> CREATOR = new Creator<ErrorMessage>()
    {
        @Override
        public ErrorMessage createFromParcel(Parcel parcel)
        {
            return new ErrorMessage(parcel);
        }

        @Override
        public ErrorMessage[] newArray(int i)
        {
            return new ErrorMessage[i];
        }
    };

}

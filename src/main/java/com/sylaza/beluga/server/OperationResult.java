/*
 * Reports how one operation ended to an ICompletionHandler as a Parcelable value. The static
 * factories are the usual way to build a result. A success can carry no data, a Parcelable or a
 * String. An error carries an ErrorCode and may also carry a Parcelable. writeToParcel and the
 * parcel constructor must keep the same four-field order, because CREATOR rebuilds the result from
 * that stream.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of one operation: success with an optional Parcelable or String, or an error code with
 * an optional Parcelable the caller can read the same way. Passed to ICompletionHandler, so it is
 * Parcelable.
 */
public class OperationResult implements Parcelable {
    private final boolean success;
    private final ErrorCode errorCode;
    private final Parcelable resultDataParcelable;
    private final String resultDataString;

    /**
     * Nothing here enforces that a success has a null errorCode. Each factory sets at most one of
     * the two data fields.
     */
    protected OperationResult(boolean success, ErrorCode errorCode,
            Parcelable resultDataParcelable, String resultDataString) {
        this.success = success;
        this.errorCode = errorCode;
        this.resultDataParcelable = resultDataParcelable;
        this.resultDataString = resultDataString;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private OperationResult(Parcel parcel) {
        // The boolean is stored as an int, and any nonzero value reads back as true.
        success = parcel.readInt() != 0;
        String errorCodeName = parcel.readString();
        // The error code is sent as its enum name, and a null name stands for no code. valueOf
        // throws IllegalArgumentException if the name is not a constant of ErrorCode.
        errorCode = errorCodeName == null ? null : ErrorCode.valueOf(errorCodeName);
        // A null Parcelable is written as a null marker, so it comes back as null.
        resultDataParcelable = parcel.readParcelable(OperationResult.class.getClassLoader());
        resultDataString = parcel.readString();
    }

    public static OperationResult forSuccess() {
        return new OperationResult(true, null, null, null);
    }

    public static OperationResult forSuccess(Parcelable resultData) {
        return new OperationResult(true, null, resultData, null);
    }

    public static OperationResult forSuccess(String resultData) {
        return new OperationResult(true, null, null, resultData);
    }

    public static OperationResult forError(ErrorCode errorCode) {
        return new OperationResult(false, errorCode, null, null);
    }

    /**
     * The extra data is read back with getResultDataParcelable.
     */
    public static OperationResult forError(ErrorCode errorCode, Parcelable extraData) {
        return new OperationResult(false, errorCode, extraData, null);
    }

    public boolean success() {
        return success;
    }

    /**
     * Null for a successful result.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Parcelable getResultDataParcelable() {
        return resultDataParcelable;
    }

    public String getResultDataString() {
        return resultDataString;
    }

    @Override
    public String toString() {
        // A result from forError(code) prints as "OperationResult(" followed by the code name and
        // ")". Data fields are never shown.
        return success ? "OperationResult(success)" : "OperationResult(" + errorCode + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order is the success flag, the error name, the Parcelable and the String. The parcel
        // constructor reads in exactly this order.
        parcel.writeInt(success ? 1 : 0);
        parcel.writeString(errorCode == null ? null : errorCode.name());
        parcel.writeParcelable(resultDataParcelable, flags);
        parcel.writeString(resultDataString);
    }

    public static final Parcelable.Creator<OperationResult> CREATOR = new Parcelable.Creator<OperationResult>() {
        @Override
        public OperationResult createFromParcel(Parcel parcel) {
            return new OperationResult(parcel);
        }

        @Override
        public OperationResult[] newArray(int size) {
            return new OperationResult[size];
        }
    };
}

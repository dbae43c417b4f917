package cn.zalleno.mapsdk.internal;

/** A final HTTP rejection of a queued upload; the record is not retried. */
public final class UploadRejectedException extends Exception {
    public final int statusCode;

    public UploadRejectedException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}

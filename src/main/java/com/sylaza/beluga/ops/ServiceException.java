package com.sylaza.beluga.ops;

import com.sylaza.beluga.server.ErrorCode;
import com.sylaza.beluga.server.OperationResult;

/**
 * A failed operation, as handed to OnCompletedListener.onFailed. The result may carry extra data
 * about the failure in its result Parcelable.
 */
public class ServiceException extends Exception {
    private final OperationResult result;

    public ServiceException(OperationResult result) {
        super("Operation failed: " + result.getErrorCode());
        this.result = result;
    }

    public ErrorCode getErrorCode() {
        return result.getErrorCode();
    }

    public OperationResult getResult() {
        return result;
    }
}

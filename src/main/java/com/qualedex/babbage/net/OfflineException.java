/*
 * ApiException whose type is always OFFLINE, whatever its status code or text.
 */
package com.qualedex.babbage.net;

public class OfflineException extends ApiException {
    public OfflineException(int responseCode, Exception e) {
        super(responseCode, e);
    }
    @Override
    public ErrorType getErrorType(){
        return ErrorType.OFFLINE;
    }
}

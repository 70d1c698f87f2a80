/*
 * Carries an HTTP status code and the raw server response text for a failed call. getErrorType
 * sorts the text into an ErrorType by searching it for known phrases. getMessage joins the code
 * and the text for logging.
 */
package com.qualedex.babbage.net;

public class ApiException extends Exception {
    public static enum ErrorType {
        UNKNOWN, EXPIRED, LOCKED_OUT, NO_USER_EXISTS, INVALID_PASSWORD, BAD_SECURITY_ANSWER,
        MISSING_DATA, TOKEN_EXPIRE, AUTHENTICATION_FAILURE, BAD_EMAIL_FORMAT, PASSWORD_REUSE,
        EMAIL_ALREADY_EXISTS, ACCESS_DENIED,
        IMEDIDATA_FAILURE,
        IMEDIDATA_API_404_FAILURE,
        IMEDIDATA_API_500_FAILURE, OFFLINE, INVALID_REGISTRATION_TOKEN,
        UNABLE_TO_REGISTER_USER,
        INCORRECT_PARAMETERS, USER_NOT_ASSOCIATED_WITH_TOKEN
    }

    /**
     * Read only by getMessage; getErrorType never looks at the status code.
     */
    private int statusCode;
    /**
     * Raw response body. It is null when the two-argument constructor is used. It shadows the
     * message kept by Throwable, which is why getMessage is overridden.
     */
    private String message;

    public ApiException(int responseCode, Exception e) {
        // With a null response, getErrorType on this instance always returns UNKNOWN.
        this(responseCode, null, e);
    }

    public ApiException(int responseCode, String response, Exception e) {
        // The cause may be null; OfflineClient passes null for every exception it throws.
        super(e);
        statusCode = responseCode;
        message = response;
    }
	 
    public ErrorType getErrorType() {
        if (message == null) {
            return ErrorType.UNKNOWN;
        }

        // The first matching phrase wins, so the order of the checks matters. A text holding both
        // "Locked Out" and "Unauthorized" gives LOCKED_OUT. Matching is case-sensitive, except
        // that both spellings of "unauthorized" are tried. Some types have more than one phrase:
        // IMEDIDATA_FAILURE, ACCESS_DENIED and EMAIL_ALREADY_EXISTS each match two different
        // texts. "User is offline", which OfflineClient uses, maps to OFFLINE.
        return message.contains("Expired User Data")
               ? ErrorType.EXPIRED
               : message.contains("Locked Out")
               ? ErrorType.LOCKED_OUT
               : message.contains("No User Exists")
               ? ErrorType.NO_USER_EXISTS
               : message.contains("Invalid User Data for Attribute password")
               ? ErrorType.INVALID_PASSWORD
               : message.contains("Invalid User Data for Attribute secondary_password")
               ? ErrorType.BAD_SECURITY_ANSWER
               : message.contains("Missing User Data for Attribute device")
               ? ErrorType.MISSING_DATA
               : message.contains("The token has expired.")
               ? ErrorType.TOKEN_EXPIRE
               : message.contains("unauthorized")
               || message.contains("Unauthorized")
               || message.contains("do not match")
               ? ErrorType.AUTHENTICATION_FAILURE
               : message.contains("an iMedidata account with an invalid email address")
               ? ErrorType.BAD_EMAIL_FORMAT
               : message.contains("last three password changes")
               ? ErrorType.PASSWORD_REUSE
               : message.contains("User Already Exists with Attribute email"
               )||message.contains("User Already Exists with Attribute login")
               ? ErrorType.EMAIL_ALREADY_EXISTS
               : message.contains("No User Access")
               ? ErrorType.ACCESS_DENIED
               : message.contains("iMedidata has encountered an error.")
               ? ErrorType.IMEDIDATA_FAILURE
               : message.contains("The page you were looking for doesn't exist.")
               ? ErrorType.IMEDIDATA_API_404_FAILURE
               : message.contains("We're sorry, but something went wrong (500)")
               ? ErrorType.IMEDIDATA_API_500_FAILURE
               : message.contains("User is offline")
               ? ErrorType.OFFLINE
               : message.contains("Invalid token")
               ? ErrorType.INVALID_REGISTRATION_TOKEN
               : message.contains("Medidata client error") ? ErrorType.IMEDIDATA_FAILURE
               : message.contains("Activate user request failed. Response: 400")
               ? ErrorType.UNABLE_TO_REGISTER_USER
               : message.contains("Authorization call failed") ? ErrorType.ACCESS_DENIED
               : message.contains("User is already enrolled in the study") ? ErrorType.EMAIL_ALREADY_EXISTS
               : message.contains("params are missing or their values are empty") ? ErrorType.INCORRECT_PARAMETERS
               : message.contains("not associated with the specified api token")? ErrorType.USER_NOT_ASSOCIATED_WITH_TOKEN
               : ErrorType.UNKNOWN;
    }

    @Override
    public String getMessage() {
        // This local builder shadows the field, so the field has to be read as this.message. For
        // example, status 401 with the text "User is offline" gives "Status code 401, User is
        // offline", and a null text gives just "Status code 401".
        StringBuilder message = new StringBuilder();
        message.append("Status code ");
        message.append(statusCode);
        if (this.message != null) {
            message.append(", ");
            message.append(this.message);
        }
        return message.toString();
    }
}

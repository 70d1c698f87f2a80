package com.qualedex.babbage.model;

/**
 * Represents a numeric field in a Rave study, analogous to a Rave numeric. 
 * Responses are passed to the native layer as integer part, decimal part
 * and sign, each as a 64-bit integer, with -1 marking a missing value.
 */
public class NumericField extends Field {

	NumericField(Datastore datastore) {
		create(datastore);
	}

    NumericField(long nativeObject) {
        mNativeObject = nativeObject;
    }

    private native void create(Datastore datastore);

    /**
     * Convenience method for returning a single NumericResponse object containing the
     * current subject response.
     * @return NumericResponse object that may be set
     */
    public NumericResponse getSubjectResponse() {
        // Builds a fresh response on every call. A native -1 for a part means the part is missing,
        // so it stays null.
        NumericResponse nv = new NumericResponse();
        if(getSubjectResponseInteger() != -1) {
            nv.setInteger(getSubjectResponseInteger());
        }
        if (getSubjectResponseDecimal() != -1) {
            nv.setDecimal(getSubjectResponseDecimal());
        }
        // Only a native sign of 1 counts as positive. Any other value, including -1, gives false.
        nv.setIsPositive(getSubjectResponseSign() == 1);
        return nv;
    }

    /**
     * Convenience method for setting the subject response from a numericValue object.
     * @param nv Numeric value to set for this field
     */
    public void setSubjectResponse(NumericResponse nv) {
        // A null argument clears the field: both parts become -1 and the sign is positive.
        if (nv == null) {
            nv = new NumericResponse();
        }

        // Null or negative parts become -1, the missing marker. The magnitude therefore goes in
        // the parts and the sign in isPositive. For example, integer 3 with no decimal and
        // isPositive false sends 3, -1, -1.
        long integer = (nv.getInteger() == null || nv.getInteger() < 0) ? -1 : nv.getInteger();
        long decimal = (nv.getDecimal() == null || nv.getDecimal() < 0) ? -1 : nv.getDecimal();
        long sign = nv.getIsPositive() ? 1 : -1;
        setSubjectResponseValues(integer, decimal, sign);
    }

    /**
     * Parses a string into a response.
     * @param response the string to parse
     * @param separator the decimal separator used in the string
     * @return the parsed response
     */
    public NumericResponse stringToResponse(String response, char separator) {
        NumericResponse numericValue = new NumericResponse();
        Long testValue = stringToResponseInteger(response, separator);
        if (testValue != null) {
            numericValue.setInteger(testValue);
        }

        testValue = stringToResponseDecimal(response, separator);
        if(testValue  != null) {
            numericValue.setDecimal(testValue);
        }

        // The sign is parsed separately and is positive only when the native result is 1.
        numericValue.setIsPositive(stringToResponseSign(response, separator) == 1);
        return numericValue;
    }

    /**
     * Converts a number to a string
     * @param nv Numeric value representing both integer and decimal components of the input value
     * @param separator The implied decimal separator value
     * @return String representation of the value with the correct precision and separator character
     */
    public String responseToString(NumericResponse nv, char separator) {
        // A null response is treated as one with no parts and a positive sign.
        if (nv == null) {
            nv = new NumericResponse();
        }
        // Uses the same -1 mapping as setSubjectResponse(), so formatting matches what would be
        // stored.
        long integer = (nv.getInteger() == null || nv.getInteger() < 0) ? -1 : nv.getInteger();
        long decimal = (nv.getDecimal() == null || nv.getDecimal() < 0) ? -1 : nv.getDecimal();
        long sign = nv.getIsPositive() ? 1 : -1;
        return responseToString(integer, decimal, sign, separator);
    }
    /////////////////////////////////////////////////////////////////

    public native int getMaximumResponseIntegerCount();
    public native int getMaximumResponseDecimalCount();
    public native boolean isManualDecimalEntryRequired();

    public native boolean isResponseIntegerCountRequired();
    public native boolean isResponseDecimalCountRequired();
    /**
     * Gets the response value. Valid range:
     * <ul>
     *     <li>Integer: varies by field precision definitions</li>
     *     <li>Decimal: varies by field precision definitions</li>
     *     <li>Sign : 1 = Positive or -1</li>
     * </ul>
     */
	private native long getSubjectResponseInteger();
    private native long getSubjectResponseDecimal();
    private native long getSubjectResponseSign();
    /**
     * Sets or clears (with -1 values) a field value.
     * Valid range:
     * <ul>
     *     <li>Integer: varies by field precision definitions</li>
     *     <li>Decimal: varies by field precision definitions</li>
     *     <li>Sign : 1 = Positive or -1</li>
     * </ul>
     */
	native void setSubjectResponseValues(long integer, long decimal, long sign);

    /**
     * Takes the same separator argument as stringToResponse().
     */
    public native boolean isPartialOrFullResponse(String response, char separator);
    private native long stringToResponseInteger(String unformattedResponse, char groupingChar);
    private native long stringToResponseSign(String unformattedResponse, char groupingChar);
    private native long stringToResponseDecimal(String unformattedResponse, char groupingChar);
    public native String responseToString(long integer, long decimal,long sign, char decimalChar);
}

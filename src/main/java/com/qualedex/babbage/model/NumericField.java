package com.qualedex.babbage.model;

import java.util.regex.Pattern;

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

    private void create(Datastore datastore) {
        mNativeObject = newRow(datastore, Type.NUMERIC);
    }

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
        // A part the string lacks comes back as -1 and stays unset (null).
        Long testValue = stringToResponseInteger(response, separator);
        if (testValue != -1) {
            numericValue.setInteger(testValue);
        }

        testValue = stringToResponseDecimal(response, separator);
        if(testValue  != -1) {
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

    public int getMaximumResponseIntegerCount() {
        return attrs().optInt("max_integer_digits");
    }

    public int getMaximumResponseDecimalCount() {
        return attrs().optInt("max_decimal_digits");
    }

    public boolean isManualDecimalEntryRequired() {
        return attrs().optBoolean("manual_decimal_entry");
    }

    public boolean isResponseIntegerCountRequired() {
        return attrs().optBoolean("integer_digits_required");
    }

    public boolean isResponseDecimalCountRequired() {
        return attrs().optBoolean("decimal_digits_required");
    }

    /**
     * A response needs a part; a part may have no more digits than the field allows, and a
     * required part must be there. The decimal part is kept right-padded to the maximum decimal
     * count (1.5 with 3 decimals is 500), so a longer one holds more digits than allowed.
     */
    @Override
    public Problem getResponseProblem() {
        long integer = getSubjectResponseInteger();
        long decimal = getSubjectResponseDecimal();
        if (integer == -1 && decimal == -1) {
            return Problem.FATAL_RESPONSE_MISSING;
        }
        boolean integerOutOfRange = integer == -1 ? isResponseIntegerCountRequired()
                : Long.toString(integer).length() > getMaximumResponseIntegerCount();
        boolean decimalOutOfRange = decimal == -1 ? isResponseDecimalCountRequired()
                : Long.toString(decimal).length() > getMaximumResponseDecimalCount();
        return integerOutOfRange || decimalOutOfRange ? Problem.FATAL_RESPONSE_OUT_OF_RANGE : Problem.NONE;
    }
    /**
     * Gets the response value. Valid range:
     * <ul>
     *     <li>Integer: varies by field precision definitions</li>
     *     <li>Decimal: varies by field precision definitions</li>
     *     <li>Sign : 1 = Positive or -1</li>
     * </ul>
     */
	private long getSubjectResponseInteger() {
        Long integer = Store.number("fields", getID(), "r_i");
        return integer == null ? -1 : integer;
    }

    private long getSubjectResponseDecimal() {
        Long decimal = Store.number("fields", getID(), "r_d");
        return decimal == null ? -1 : decimal;
    }

    private long getSubjectResponseSign() {
        Long sign = Store.number("fields", getID(), "r_sign");
        return sign == null ? 1 : sign;
    }
    /**
     * Sets or clears (with -1 values) a field value.
     * Valid range:
     * <ul>
     *     <li>Integer: varies by field precision definitions</li>
     *     <li>Decimal: varies by field precision definitions</li>
     *     <li>Sign : 1 = Positive or -1</li>
     * </ul>
     */
	void setSubjectResponseValues(long integer, long decimal, long sign) {
        Store.set("fields", getID(), "r_i", integer == -1 ? null : integer);
        Store.set("fields", getID(), "r_d", decimal == -1 ? null : decimal);
        Store.set("fields", getID(), "r_sign", sign);
    }

    /**
     * Takes the same separator argument as stringToResponse().
     */
    public boolean isPartialOrFullResponse(String response, char separator) {
        String pattern = "-?[0-9]{0," + getMaximumResponseIntegerCount() + "}";
        if (getMaximumResponseDecimalCount() > 0) {
            pattern += "(" + Pattern.quote(String.valueOf(separator)) + "[0-9]{0,"
                    + getMaximumResponseDecimalCount() + "})?";
        }
        return response.matches(pattern);
    }

    private long stringToResponseInteger(String unformattedResponse, char decimalChar) {
        String text = unsigned(unformattedResponse);
        int separator = text.indexOf(decimalChar);
        return digits(separator < 0 ? text : text.substring(0, separator), 0);
    }

    private long stringToResponseSign(String unformattedResponse, char decimalChar) {
        return unformattedResponse.trim().startsWith("-") ? -1 : 1;
    }

    private long stringToResponseDecimal(String unformattedResponse, char decimalChar) {
        String text = unsigned(unformattedResponse);
        int separator = text.indexOf(decimalChar);
        return separator < 0 ? -1 : digits(text.substring(separator + 1), getMaximumResponseDecimalCount());
    }

    private static String unsigned(String response) {
        String text = response.trim();
        return text.startsWith("-") ? text.substring(1) : text;
    }

    /**
     * The value of a run of digits right-padded with zeros to the length, or -1 if there are none.
     * Too many digits for a long give Long.MAX_VALUE, more digits than any field allows.
     */
    private static long digits(String text, int length) {
        if (!text.matches("[0-9]+")) {
            return -1;
        }
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.append('0');
        }
        try {
            return Long.parseLong(padded.toString());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    public String responseToString(long integer, long decimal,long sign, char decimalChar) {
        if (integer == -1 && decimal == -1) {
            return "";
        }
        StringBuilder text = new StringBuilder(sign == -1 ? "-" : "");
        if (integer != -1) {
            text.append(integer);
        } else if (getMaximumResponseIntegerCount() > 0) {
            text.append('0');
        }
        if (decimal != -1) {
            String digits = Long.toString(decimal);
            text.append(decimalChar);
            for (int i = digits.length(); i < getMaximumResponseDecimalCount(); i++) {
                text.append('0');
            }
            text.append(digits);
        }
        return text.toString();
    }
}

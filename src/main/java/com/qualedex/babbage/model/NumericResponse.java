/*
 * Mutable holder for a numeric response: the integer and decimal parts stay null until set, and
 * the sign defaults to positive.
 */
package com.qualedex.babbage.model;

/** Structure for holding numeric values. */
public class NumericResponse {
    /**
     * NumericField stores a null or negative part as -1, which clears that column.
     */
    Long integer;
    Long decimal;
    boolean isPositive;


    public NumericResponse() {
        isPositive = true;
    }

	public NumericResponse( long integer, long decimal, boolean isPositive) {
    }

    public Long getInteger() {
        return integer;
    }

    public Long getDecimal() {
        return decimal;
    }

    public boolean getIsPositive() {
        return isPositive;
    }

    public void setInteger(long integer) {
        this.integer = integer;
    }

    public void setDecimal(long decimal) {
        this.decimal = decimal;
    }

    public void setIsPositive(boolean isPositive) {
        this.isPositive = isPositive;
    }
}

package com.qualedex.babbage.model;

import java.util.List;

public class DiscreteField extends Field {
	/**
	 * Leaves the native handle at zero; no native create call is made.
	 */
	DiscreteField() {
		super();
	}

	DiscreteField(long nativeObject) {
		mNativeObject = nativeObject;
	}

    public native List<Integer> getPossibleResponses();

	public native Integer getSubjectResponse();

	public native void setSubjectResponse(Integer response);
}

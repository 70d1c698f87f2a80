package com.qualedex.babbage.model;

/**
 * The step sequencer is a helper class for ordering data collection of a form. It is stateful.
 *
 */
public class StepSequencer {
	/** Used by JNI implementations only */
	private long mNativeObject;

    /**
     * The form must have a parent subject; otherwise getParentSubject() yields null and this
     * throws NullPointerException. The subject's user is passed on as returned, which may be null.
     */
    public StepSequencer(Form formToCollect) {
		create(formToCollect, formToCollect.getParentSubject().getUser());
	}

    /**
     * Deletes the native sequencer when collected. There is no explicit release method, so the
     * native state lives until garbage collection.
     */
    @Override
    protected void finalize() {
		delete();
	}

    private native void create(Form formToCollect, User user);

    private native void delete();

    /**
     *  States of the sequencer.
     */
    public enum State {
        /**
         * Returned by native code, so renaming or reordering states must be matched on the native
         * side.
         */
        STOPPED,
	    STEPPING,
	    REVIEWING,
	    EDITING
    }

    /**
     * Resumes data collection using the form configured for the sequencer.
     *
     * @return <code>true</code> if the sequence was resumed successfully.
     * @see #start()
     */
    public native boolean resume();

    /**
     * Gets the index of a field among the visible fields of the step sequence.
     *
     * @param field Field to look up
     * @return Index of the field
     */
    public native int getVisibleFieldIndex(Field field);

    /**
     * Advances to a particular field in the step sequence
     *
     * @param field Field to advance to
     * @return True if the move succeeded, false otherwise
     */
    public native boolean moveToField(Field field);


    /**
     * Stops data collection.
     *
     * @param clearCollectionField Whether the collected data should be cleared.
     * @return <code>true</code> if the sequence was stopped successfully.
     */
    public native boolean stop(boolean clearCollectionField);

    /**
     * Returns the form for which data is being collected.
     */
    public native Form getForm();

    /**
     * Starts data collection using the form configured for the sequencer.
     *
     * @return <code>true</code> if the sequence was started successfully.
     * @see #resume()
     */
    public native boolean start();

    /**
     * Returns the current field.
     * The field changes when the <code>moveToNext()</code> or <code>moveToPrevious()</code> methods are called.
     */
    public native Field getCurrentField();

    /**
     * Returns the current state of the sequencer.
     */
    public native State getState();

    /**
     * Advances to the next field.
     *
     * @return <code>true</code> if the sequence moved to the next field successfully.
     */
    public native boolean moveToNext();

    /**
     * Returns to the previous field.
     *
     * @return <code>true</code> if the sequence moved to the previous field successfully.
     */
    public native boolean moveToPrevious(boolean normalBackgrounding);
}

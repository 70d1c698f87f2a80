package com.qualedex.babbage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The step sequencer is a helper class for ordering data collection of a form. It is stateful.
 *
 */
public class StepSequencer {
	/** The form's handle, whose datastore instance the fields' handles share */
	private long mNativeObject;

	private Form form;
	private State state = State.STOPPED;
	/** The walk: the IDs of the visible fields that have a page of their own, in order. */
	private List<Long> steps = new ArrayList<Long>();
	private int index;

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

    private void create(Form formToCollect, User user) {
        form = formToCollect;
        mNativeObject = formToCollect.mNativeObject;
    }

    private void delete() {
    }

    /** Reads the walk: timestamps and multi-select options have no page, a group has one. */
    private void loadSteps() {
        steps = Store.ids("SELECT id FROM fields WHERE form_id = ? AND visible = 1 AND type NOT IN (?, ?)"
                + " ORDER BY ordinal, id", form.getID(), Field.Type.TIMESTAMP.name(),
                Field.Type.MULTI_SELECT_OPTION.name());
    }

    private Field step(int i) {
        return Store.field(Store.handle(Store.instanceID(mNativeObject), steps.get(i)));
    }

    private static boolean isFatal(Field field) {
        return field.getResponseProblem().ordinal() < Field.Problem.NONE.ordinal();
    }

    /** The index of the first step whose response has a fatal problem, or -1 if there is none. */
    private int firstUnanswered() {
        for (int i = 0; i < steps.size(); i++) {
            if (isFatal(step(i))) {
                return i;
            }
        }
        return -1;
    }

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
    public boolean resume() {
        // The responses stay: the walk goes on at the first step still to answer, or to review.
        loadSteps();
        if (form.getCompletedAt() != null || steps.isEmpty()) {
            return false;
        }
        index = firstUnanswered();
        state = index < 0 ? State.REVIEWING : State.STEPPING;
        return true;
    }

    /**
     * Gets the index of a field among the visible fields of the step sequence.
     *
     * @param field Field to look up
     * @return Index of the field
     */
    public int getVisibleFieldIndex(Field field) {
        return steps.indexOf(field.getID());
    }

    /**
     * Advances to a particular field in the step sequence
     *
     * @param field Field to advance to
     * @return True if the move succeeded, false otherwise
     */
    public boolean moveToField(Field field) {
        int i = steps.indexOf(field.getID());
        if (i < 0 || (state != State.REVIEWING && state != State.EDITING)) {
            return false;
        }
        index = i;
        state = State.EDITING;
        return true;
    }


    /**
     * Stops data collection.
     *
     * @param clearCollectionField Whether the collected data should be cleared.
     * @return <code>true</code> if the sequence was stopped successfully.
     */
    public boolean stop(boolean clearCollectionField) {
        if (clearCollectionField) {
            Store.exec("UPDATE fields SET " + Field.CLEAR_RESPONSE + " WHERE form_id = ?", form.getID());
        }
        state = State.STOPPED;
        return true;
    }

    /**
     * Completes the form from review, once it is signed where it must be. An anytime form makes a
     * completion record and is reset for the next time (see {@link FormStore#complete(Form)}).
     *
     * @return <code>true</code> if the form was completed.
     */
    public boolean finish() {
        if (state != State.REVIEWING || (form.isSignatureRequired() && !form.isSigned())) {
            return false;
        }
        FormStore.complete(form);
        state = State.STOPPED;
        return true;
    }

    /**
     * Returns the form for which data is being collected.
     */
    public Form getForm() {
        return form;
    }

    /**
     * Starts data collection using the form configured for the sequencer.
     *
     * @return <code>true</code> if the sequence was started successfully.
     * @see #resume()
     */
    public boolean start() {
        // A fresh start clears earlier responses and signature. A completed or closed form, or
        // one with nothing to fill in, does not start.
        loadSteps();
        Date closeAt = form.getCloseAt();
        if (form.getCompletedAt() != null || (closeAt != null && !new Date().before(closeAt)) || steps.isEmpty()) {
            return false;
        }
        FormStore.reset(form.getID());
        Store.set("forms", form.getID(), "started_at", new Date());
        index = 0;
        state = State.STEPPING;
        return true;
    }

    /**
     * Returns the current field.
     * The field changes when the <code>moveToNext()</code> or <code>moveToPrevious()</code> methods are called.
     */
    public Field getCurrentField() {
        return state == State.STEPPING || state == State.EDITING ? step(index) : null;
    }

    /**
     * Returns the current state of the sequencer.
     */
    public State getState() {
        return state;
    }

    /**
     * Advances to the next field.
     *
     * @return <code>true</code> if the sequence moved to the next field successfully.
     */
    public boolean moveToNext() {
        // Never off a field whose response has a fatal problem. After an edit the walk goes back
        // to review, or to the first step left unanswered.
        if ((state != State.STEPPING && state != State.EDITING) || isFatal(step(index))) {
            return false;
        }
        if (state == State.EDITING) {
            index = firstUnanswered();
            state = index < 0 ? State.REVIEWING : State.STEPPING;
        } else if (++index == steps.size()) {
            state = State.REVIEWING;
        }
        return true;
    }

    /**
     * Returns to the previous field.
     *
     * @return <code>true</code> if the sequence moved to the previous field successfully.
     */
    public boolean moveToPrevious(boolean normalBackgrounding) {
        if (state != State.STEPPING || index == 0) {
            return false;
        }
        index--;
        return true;
    }
}

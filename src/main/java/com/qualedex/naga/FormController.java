package com.qualedex.naga;

import android.os.Handler;
import android.os.Looper;

import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.StepSequencer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that walks a form with a {@link StepSequencer} and notifies registered listeners of
 * changes on the main thread.
 */
public class FormController {
    /**
     * Created lazily by getInstance(); the constructor is package-private.
     */
    private static FormController instance;

    private StepSequencer sequencer;
    /**
     * Copy-on-write, so a listener can remove itself during delivery; add() allows duplicates, so
     * a listener added twice receives every event twice.
     */
    private List<FormListener> listeners = new CopyOnWriteArrayList<FormListener>();
    /**
     * Bound to the main looper, so listeners always run on the UI thread, whichever thread calls
     * in.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Factory<StepSequencer> sequencerFactory = new Factory<StepSequencer>() {
        @Override
        public StepSequencer create(Object... args) {
            return newSequencer(args);
        }

        public StepSequencer newSequencer(Object... args) {
            // A null Form arrives as a one-element array holding null and fails the instanceof
            // check, so startForm(null, ...) throws IllegalArgumentException.
            if (args == null || args.length < 1 || !(args[0] instanceof Form)) {
                throw new IllegalArgumentException("Must pass a Form");
            }
            return new StepSequencer((Form) args[0]);
        }
    };

    FormController() {
    }

    public static synchronized FormController getInstance() {
        if (instance == null) {
            instance = new FormController();
        }
        return instance;

    }

    /**
     * Creates a new step sequencer, starts or resumes it and calls {@code onFormStarted} and
     * {@code onFormResumed}
     *
     * @return {@code false} if there was an error loading the form, or if the sequencer is already
     *         walking a form
     * @throws IllegalArgumentException if {@code form} is {@code null}
     */
    public boolean startForm(Form form, boolean isResume) {
        boolean success = false;
        // A form already being walked is left untouched; it must be quit or completed first.
        if (sequencer != null) {
            success = false;
        } else {
            sequencer = sequencerFactory.create(form);
            if (isResume)
                success = sequencer.resume();
            else
                success = sequencer.start();
            if (!success) {
                // Cleared on failure so a later startForm() can try again.
                sequencer = null;
            } else {
                notifyListeners("onFormStarted", form);
                // Both events are posted in this order, and the handler delivers them in the same
                // order.
                notifyListeners("onFormResumed", form);
            }
        }
        return success;
    }

    /**
     * @return {@code null} if the step sequencer isn't doing a form
     */
    public Form getCurrentForm() {
        return sequencer != null ? sequencer.getForm() : null;
    }

    /**
     * Stops walking a form and calls {@link FormListener#onFormQuit(Form)}.
     *
     * @return {@code false} if {@code form} doesn't match the one being walked or {@link StepSequencer#stop(boolean)} fails
     */
    public boolean quitForm(Form form) {
        return stopForm(form, false);
    }

    private boolean stopForm(Form form, boolean pause) {
        boolean success = false;
        // Null-safe comparison; a form other than the one being walked returns false and posts
        // nothing.
        if (sequencer != null && sequencer.getForm() != null
                && sequencer.getForm().equals(form)) {
            success = sequencer.stop(false);
            if (success) {
                if (pause) {
                    notifyListeners("onFormPaused", form);
                }
                notifyListeners("onFormQuit", form);
                // Cleared after posting, but the posts run later, so when this is called on the
                // main thread, listeners already see getCurrentForm() return null.
                sequencer = null;
            }
        }

        return success;
    }

    /**
     * Finishes a form with {@link StepSequencer#finish()}.
     *
     * @param form the {@link Form} being walked
     * @return {@code false} if {@code form} doesn't match the one being walked, or if
     *         {@link StepSequencer#finish()} fails
     */
    public boolean completeForm(Form form) {
        boolean success = false;
        if (sequencer != null && sequencer.getForm().equals(form)) {
            // If finish() fails, the sequencer keeps walking the form and nothing is posted.
            if (sequencer.finish()) {
                notifyListeners("onFormCompleted", form);
                sequencer = null;
                success = true;
            }
        }
        return success;
    }

    /**
     * Calls {@link FormListener#onFormPaused(Form)} if the form isn't completed.
     */
    public void pauseForm(Form form) {
        // A completed form (non-null getCompletedAt()) posts no pause event.
        if (form.getCompletedAt() == null)
            notifyListeners("onFormPaused", form);
    }

    /**
     * Calls {@link FormListener#onFormResumed(Form)}.
     */
    public void resumeForm(Form form) {
        notifyListeners("onFormResumed", form);
    }

    /**
     * Calls {@link StepSequencer#moveToNext()}
     *
     * @return {@code false} if {@code form} doesn't match {@link StepSequencer#getForm()} or {@link StepSequencer#moveToNext()} fails
     */
    public boolean moveToNextField(Form form) {
        boolean success = false;
        if (sequencer != null && sequencer.getForm().equals(form)) {
            // Taken before the move so the EDITING to STEPPING transition can be detected.
            StepSequencer.State state = sequencer.getState();
            success = sequencer.moveToNext();
            if (success) {
                StepSequencer.State newState = sequencer.getState();
                if (state == StepSequencer.State.EDITING
                        && newState == StepSequencer.State.STEPPING) {
                    // Posted before the field or review event, so listeners learn of the
                    // invalidation first.
                    notifyListeners("onFormResponsesInvalidated", form);
                }
                if (sequencer.getCurrentField() != null) {
                    notifyListeners("onFormFieldChanged", form);
                } else {
                    // A null current field after moving means the sequencer reached the review
                    // screen.
                    notifyListeners("onFormReviewing", form);
                }
            }
        }
        return success;
    }

    /**
     * Calls {@link StepSequencer#moveToPrevious(boolean)} to move toward the first field.
     *
     * @return {@code false} if {@code form} doesn't match {@link StepSequencer#getForm()} or {@link StepSequencer#moveToPrevious(boolean)} fails
     */
    public boolean moveToPreviousField(Form form) {
        boolean success = false;
        if (sequencer != null && sequencer.getForm().equals(form)) {
            success = sequencer.moveToPrevious(false);
            // A move back that leaves no current field still returns true but posts nothing.
            if (success && sequencer.getCurrentField() != null) {
                notifyListeners("onFormFieldChanged", form);
            }
        }
        return success;
    }

    /**
     * Begins editing a specific field with {@link StepSequencer#moveToField(Field)}.
     *
     * @return {@code false} if {@code form} doesn't match {@link StepSequencer#getForm()}  or {@link StepSequencer#moveToField(Field)} fails
     */
    public boolean editField(Form form, Field field) {
        boolean success = false;
        if (sequencer != null && sequencer.getForm().equals(form)) {
            success = sequencer.moveToField(field);
            if (success) {
                notifyListeners("onFormEditingField", form);
            }
        }
        return success;
    }

    /**
     * Gets the active field on the walked form. May return {@code null} when viewing the review screen.
     */
    public Field getCurrentField(Form form) {
        return sequencer != null && sequencer.getForm().equals(form) ? sequencer.getCurrentField()
                : null;
    }

    /**
     * @see StepSequencer#getVisibleFieldIndex(Field)
     */
    public int getVisibleFieldIndex(Field field) {
        // Call only while a form is being walked; the sequencer is not null-checked here.
        return sequencer.getVisibleFieldIndex(field);
    }

    /**
     * Determines if the sequencer is waiting to edit a field.
     *
     * @param field the {@link Field} being queried. Must be a visible field being displayed by the calling view
     * @return {@code false} if not in the {@link StepSequencer.State#EDITING} state
     */
    public boolean isEditingField(Field field) {
        if (sequencer != null && sequencer.getState() == StepSequencer.State.EDITING) {
            return sequencer.getCurrentField().equals(field);
        } else {
            return false;
        }
    }

    /**
     * Adds a {@link FormController.FormListener} instance to the list of objects registered to receive notifications
     * about changes in the form walking process.
     */
    public void addListener(FormListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Removes a {@link FormController.FormListener} instance from the list.
     */
    public void removeListener(FormListener listener) {
        this.listeners.remove(listener);
    }

    public void quitFormById(long formId) {
        Form currentForm = getCurrentForm();
        // Matched by form ID against the form being walked; does nothing when no form is walked or
        // the IDs differ.
        if (currentForm != null && currentForm.getID() == formId) {
            stopForm(currentForm, false);
        }
    }

    public void pauseFormById(long formId) {
        Form currentForm = getCurrentForm();
        if (currentForm != null && currentForm.getID() == formId) {
            stopForm(currentForm, true);
        }
    }

    private void notifyListeners(final String methodName, final Form form) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // methodName must name a public FormListener method taking a Form; a wrong
                    // name throws NoSuchMethodException, which is swallowed, so no listener hears
                    // of the event.
                    Method method = FormListener.class.getMethod(methodName, Form.class);
                    for (FormListener listener : listeners) {
                        // An exception thrown by a listener is dropped; the listeners after it
                        // still hear of the event.
                        try {
                            method.invoke(listener, form);
                        } catch (InvocationTargetException e) {
                            // Ignore
                        }
                    }
                } catch (NoSuchMethodException | IllegalAccessException e) {
                    // Ignore
                }
            }
        });
    }

    /**
     * Base class for listeners that allows them to override individual methods.
     */
    public static class FormListener {
        /**
         * Triggered from {@link #startForm(Form, boolean)} if the form load succeeded
         */
        public void onFormStarted(Form form) {

        }

        /**
         * Triggered by {@link #moveToNextField(Form)} and {@link #moveToPreviousField(Form)}
         */
        public void onFormFieldChanged(Form form) {

        }

        /**
         * Triggered by {@link #editField(Form, Field)}
         */
        public void onFormEditingField(Form form) {

        }

        /**
         * Triggered by {@link #moveToNextField(Form)} if it moves to the review screen
         */
        public void onFormReviewing(Form form) {

        }

        /**
         * Triggered by {@link #moveToNextField(Form)} if the sequencer goes from the
         * {@link StepSequencer.State#EDITING} state back to the {@link StepSequencer.State#STEPPING}
         * state.
         */
        public void onFormResponsesInvalidated(Form form) {

        }

        /**
         * Triggered by {@link #quitForm(Form)}
         */
        public void onFormQuit(Form form) {

        }

        /**
         * Triggered by {@link #completeForm(Form)}
         */
        public void onFormCompleted(Form form) {

        }

        /**
         * Triggered by {@link #pauseForm(Form)}
         */
        public void onFormPaused(Form form) {

        }

        /**
         * Triggered by {@link #resumeForm(Form)}
         */
        public void onFormResumed(Form form) {

        }
    }
}

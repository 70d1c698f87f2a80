/*
 * Drives one form on screen: the form ID from the launching intent selects a Form from the
 * datastore, and each field or the final review appears as a page in a pager. Buttons, the back
 * key and the close menu item go through performAction, then confirmAction, then executeAction,
 * which only asks FormController to move. The screen changes when FormController calls back into
 * FieldListener, whose handlers call showField or showReviewPage to add or select a page and set
 * the buttons. Pages are appended when first shown and kept in the adapter's list. The listener is
 * registered in onCreate and removed in onDestroy, and resume and pause are forwarded to
 * FormController.
 */
package com.qualedex.naga.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.Study;
import com.qualedex.babbage.model.Subject;
import com.qualedex.naga.AppController;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.FormController;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.field.BaseFieldFragment;
import com.qualedex.naga.controller.field.BoxScaleFieldFragment;
import com.qualedex.naga.controller.field.CommentFieldFragment;
import com.qualedex.naga.controller.field.DateTimeFieldFragment;
import com.qualedex.naga.controller.field.DictionaryFieldFragment;
import com.qualedex.naga.controller.field.DiscreteFieldFragment;
import com.qualedex.naga.controller.field.MultiSelectFieldFragment;
import com.qualedex.naga.controller.field.NumericFieldFragment;
import com.qualedex.naga.controller.field.ScaleFieldFragment;
import com.qualedex.naga.controller.field.VasScaleFieldFragment;
import com.qualedex.naga.controller.field.TextFieldFragment;
import com.qualedex.naga.controller.field.UpdatedBoxScaleFieldFragment;
import com.qualedex.naga.controller.field.WongBakerFieldFragment;
import com.qualedex.naga.controller.review.ReviewFragment;
import com.qualedex.naga.view.MDViewPager;

import java.util.ArrayList;
import java.util.List;

public class FormActivity extends android.support.v7.app.AppCompatActivity implements BaseFieldFragment.ScrollingNoticeCallback {

    private enum FormAction {
        BACK,
        FORWARD,
        CLOSE,
        SUBMIT
    }

    /**
     * Loaded once in onCreate; every FieldListener callback compares against it with equals to
     * ignore events for other forms.
     */
    private Form form;
    private MDViewPager pager;
    private FormPagerAdapter pagerAdapter;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private Button submitButton;
    private Button doneButton;
    private View scrollingNotice;

    /**
     * Kept so onDestroy removes the same listener instance that onCreate added.
     */
    private FieldListener fieldListener;
    /**
     * One instance shared by every field page; showField attaches it, and onRestoreInstanceState
     * attaches it again to each restored page.
     */
    private BaseFieldFragment.ResponseListener editListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchingIntent = getIntent();
        // A missing extra yields -1 as the ID passed to getForm.
        long formID = launchingIntent.getLongExtra("naga.formactivity.intent.extra.FORM_ID", -1L);
        form = AppController.getInstance().getDatastore().getForm(formID);

        LayoutInflater inflater = getLayoutInflater();
        View root = inflater.inflate(R.layout.form_activity, null);
        setContentView(root);

        backButton = (ImageButton) root.findViewById(R.id.form_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        forwardButton = (ImageButton) root.findViewById(R.id.form_forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();
            }
        });
        submitButton = (Button) root.findViewById(R.id.form_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        doneButton = (Button) root.findViewById(R.id.form_done_editing_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });

        pager = (MDViewPager) root.findViewById(R.id.form_pager);
        pager.setAdapter(pagerAdapter = new FormPagerAdapter());
        pager.addOnPageChangeListener(new PageChangeListener());

        scrollingNotice = root.findViewById(R.id.scrolling_notice_view);

        editListener = new FieldEditListener();

        // SOFT_INPUT_STATE_UNCHANGED leaves the keyboard as it was when the window gains focus;
        // showField and showReviewPage hide it explicitly when switching pages.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        FormController formController = FormController.getInstance();
        formController.addListener(fieldListener = new FieldListener());

        // Only a fresh start asks FormController for the first page. After recreation the fragment
        // manager brings the pages back, and onRestoreInstanceState refills the adapter and the
        // buttons.
        if (savedInstanceState == null) {
            Field currentField = formController.getCurrentField(form);
            // With no current field from FormController, the review page is shown instead.
            if (currentField != null) {
                showField(currentField, false);
            } else {
                showReviewPage();
            }
        }

        // On a restore the adapter is still empty here, so getItem(int) returns null and the title falls
        // back to the form name. onRestoreInstanceState then calls updateTitle again.
        updateTitle();

        if (RtlHelper.isRightToLeft()) {
            RtlHelper.flipHorizontally(pager);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FormController.getInstance().removeListener(fieldListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeForm here and pauseForm in onPause bracket the time this form is in the
        // foreground.
        FormController.getInstance().resumeForm(form);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FormController.getInstance().pauseForm(form);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.form_menu, menu);

        MenuItem usernameItem = menu.findItem(R.id.form_username_item);
        // The subject's user name is shown as a disabled item, so it reads as a label and cannot
        // be selected.
        usernameItem.setTitle(form.getParentSubject().getUser().getUserName());
        usernameItem.setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true, so only the default branch defers to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.form_help_item:
                showHelp();
                break;
            case R.id.form_close_item:
                requestClose();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // The back key goes to the close confirmation instead of finishing the activity directly.
        requestClose();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key press restarts the session timer kept by AppController.
        AppController.getInstance().resetSessionTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with result code 2 opens the submit confirmation directly, skipping
        // performAction and its signature check. Any other request or result is ignored.
        if (requestCode == 1) {
            switch (resultCode) {
                case 2:
                    confirmAction(FormAction.SUBMIT);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // showField and showReviewPage set the buttons, but they are skipped when the activity is
        // recreated. So visibility and enabled state are saved here and reapplied in
        // onRestoreInstanceState.
        outState.putBoolean("backButtonVisible", backButton.getVisibility() == View.VISIBLE);
        outState.putBoolean("backButtonEnabled", backButton.isEnabled());
        outState.putBoolean("forwardButtonVisible", forwardButton.getVisibility() == View.VISIBLE);
        outState.putBoolean("forwardButtonEnabled", forwardButton.isEnabled());
        outState.putBoolean("submitButtonVisible", submitButton.getVisibility() == View.VISIBLE);
        outState.putBoolean("doneButtonVisible", doneButton.getVisibility() == View.VISIBLE);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        FormController formController = FormController.getInstance();

        // The fragments rebuilt by the fragment manager become the adapter's pages, in the order
        // the manager returns them.
        List<Fragment> pages = getSupportFragmentManager().getFragments();
        for (Fragment page : pages) {
            if (page instanceof BaseFieldFragment) {
                BaseFieldFragment fieldPage = (BaseFieldFragment) page;
                // Each restored field page gets this new activity's editListener. Its scrolling
                // notice stays disabled while FormController reports the field as being edited,
                // matching what showField(field, true) sets.
                fieldPage.setResponseListener(editListener);
                fieldPage.setScrollingNoticeDisabled(formController.isEditingField(fieldPage.getField()));
            }
        }
        // The list is replaced before updateTitle so the title comes from a real page, not the
        // empty-adapter fallback used in onCreate.
        pagerAdapter.pages.clear();
        pagerAdapter.pages.addAll(pages);
        pagerAdapter.notifyDataSetChanged();

        updateTitle();

        // Visibility comes back as VISIBLE or GONE only.
        backButton.setVisibility(savedInstanceState.getBoolean("backButtonVisible") ? View.VISIBLE : View.GONE);
        backButton.setEnabled(savedInstanceState.getBoolean("backButtonEnabled"));

        forwardButton.setVisibility(savedInstanceState.getBoolean("forwardButtonVisible") ? View.VISIBLE : View.GONE);
        forwardButton.setEnabled(savedInstanceState.getBoolean("forwardButtonEnabled"));

        submitButton.setVisibility(savedInstanceState.getBoolean("submitButtonVisible") ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(savedInstanceState.getBoolean("doneButtonVisible") ? View.VISIBLE : View.GONE);

        super.onRestoreInstanceState(savedInstanceState);
    }

    public Form getForm() {
        return form;
    }

    @Override
    public void onNoticeShown(final Fragment fragment) {
        // Only the page currently shown may toggle the notice. The visibility check keeps the fade
        // from replaying when the notice is already visible.
        if (fragment == pagerAdapter.getItem(pager.getCurrentItem()) &&
                scrollingNotice.getVisibility() != View.VISIBLE) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            scrollingNotice.startAnimation(fadeIn);
            scrollingNotice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNoticeHidden(final Fragment fragment) {
        // Same guard as onNoticeShown: only the current page may hide the notice, and only when it
        // is not already gone.
        if (fragment == pagerAdapter.getItem(pager.getCurrentItem()) &&
                scrollingNotice.getVisibility() != View.GONE) {
            Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            scrollingNotice.startAnimation(fadeOut);
            scrollingNotice.setVisibility(View.GONE);
        }
    }

    private void updateTitle() {
        // A field page puts the user's display name in the title; the review page, or no page at
        // all, uses the form name. Both use the study name as subtitle.
        Fragment currentPage = pagerAdapter.getItem(pager.getCurrentItem());
        if (currentPage instanceof BaseFieldFragment) {
            Subject subject = form.getParentSubject();
            getSupportActionBar().setTitle(AppController.getInstance().getDisplayName(subject.getUser()));
            getSupportActionBar().setSubtitle(subject.getStudy().getName());
        } else {
            getSupportActionBar().setTitle(form.getName());
            Study study = form.getParentSubject().getStudy();
            getSupportActionBar().setSubtitle(study.getName());
        }
    }

    private void showHelp() {
        Fragment currentPage = pagerAdapter.getItem(pager.getCurrentItem());
        Subject subject = form.getParentSubject();
        // Help is chosen from the current page's class together with the subject.
        AppController.getInstance().startHelp(this, currentPage.getClass(), subject);
    }

    private void requestClose() {
        performAction(FormAction.CLOSE);
    }

    private void goBack() {
        performAction(FormAction.BACK);
    }

    private void goForward() {
        performAction(FormAction.FORWARD);
    }

    private void submit() {
        performAction(FormAction.SUBMIT);
    }

    private void finishEditing() {
        // Done, shown while a field is edited from review, sends FORWARD like the forward button,
        // so it passes the same readiness check.
        performAction(FormAction.FORWARD);
    }

    private void showField(Field field, boolean fromReview) {
        // The keyboard is hidden before switching so it does not stay over the next page.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);

        BaseFieldFragment fieldPage;
        // A field that already has a page reuses it; otherwise a new page is appended and its
        // index is returned.
        int index = pagerAdapter.indexOfField(field);
        if (index < 0) {
            index = pagerAdapter.addPage(field);
            fieldPage = (BaseFieldFragment) pagerAdapter.getItem(index);
        } else {
            fieldPage = (BaseFieldFragment) pagerAdapter.getItem(index);
        }

        // The listener and the notice setting are applied on every show, so reused pages get them
        // too.
        fieldPage.setResponseListener(editListener);
        fieldPage.setScrollingNoticeDisabled(fromReview);

        pager.setCurrentItem(index);

        // In review-edit mode only Done is visible. Otherwise back and forward show. Forward is
        // enabled when the response problem's ordinal is at or after NONE in Field.Problem. Back
        // is enabled only when the field's visible index is above 0, so the first visible field
        // cannot go back.
        if (fromReview) {
            backButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            forwardButton.setEnabled(field.getResponseProblem().ordinal() >= Field.Problem.NONE.ordinal());
            backButton.setEnabled(FormController.getInstance().getVisibleFieldIndex(field) > 0);
        }
    }

    private void showReviewPage() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);

        // Each call appends a new review page, and selecting the last index shows that page.
        pagerAdapter.addPage(null);

        pager.setCurrentItem(pagerAdapter.getCount() - 1);

        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
    }

    private void performAction(final FormAction action) {
        // getItem(int) gives null past the end. A null page matches no branch, so the action is dropped.
        Fragment currentPage = pagerAdapter.getItem(pager.getCurrentItem());

        // On the review page, SUBMIT opens the signature flow when the form requires one; any
        // other action goes straight to confirmation.
        if (currentPage instanceof ReviewFragment) {
            if (action == FormAction.SUBMIT && form.isSignatureRequired()) {
                AppController.getInstance().startSignature(this, form);
            } else {
                confirmAction(action);
            }
        } else if (currentPage instanceof CommentFieldFragment) {
            confirmAction(action);
        } else if (currentPage instanceof BaseFieldFragment) {
            BaseFieldFragment fieldPage = (BaseFieldFragment) currentPage;
            final Field field = fieldPage.getField();
            // The field is bound first, and the decision waits for onReady. FORWARD is dropped
            // while the response problem's ordinal is before NONE; BACK, CLOSE and SUBMIT continue
            // whatever the response.
            fieldPage.bindFieldThen(field, new BaseFieldFragment.ReadyCallback() {
                @Override
                public void onReady() {
                    if (action != FormAction.FORWARD ||
                            field.getResponseProblem().ordinal() >= Field.Problem.NONE.ordinal()) {
                        confirmAction(action);
                    }
                }
            });
        }
    }

    private void confirmAction(final FormAction action) {
        // Moving between fields needs no confirmation. CLOSE and SUBMIT run only from the dialog's
        // positive button; the negative button has no listener, so it just dismisses.
        if (action == FormAction.FORWARD) {
            executeAction(action);
        } else if (action == FormAction.BACK) {
            executeAction(action);
        } else if (action == FormAction.CLOSE) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(this);
            builder.setTitle(R.string.form_close_confirm_title);
            builder.setMessage(R.string.form_close_confirm_message);
            builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    executeAction(action);
                }
            });
            builder.setNegativeButton(R.string.no_button, null);
            builder.show();
        } else if (action == FormAction.SUBMIT) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(this);
            builder.setTitle(R.string.form_submit_confirm_title);
            builder.setMessage(R.string.form_submit_confirm_message);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    executeAction(action);
                }
            });
            builder.setNegativeButton(R.string.cancel_button, null);
            builder.show();
        }
    }

    private void executeAction(final FormAction action) {
        boolean moved;

        FormController formController = FormController.getInstance();
        switch (action) {
            case FORWARD:
                moved = formController.moveToNextField(form);
                break;
            case BACK:
                moved = formController.moveToPreviousField(form);
                break;
            case CLOSE:
                moved = formController.quitForm(form);
                break;
            // The default branch handles SUBMIT.
            default:
                moved = formController.completeForm(form);
                break;
        }
        // A refused move is only logged and nothing on screen changes here. Page changes arrive
        // only through FieldListener.
        if (!moved) {
            Log.e("FormActivity", "Unable to perform action: " + action);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int index, float offset, int offsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            // The page just selected is already current, so onNoticeHidden clears any notice left
            // from the previous page. Field pages are refreshed, and the title follows the new
            // page.
            Fragment fragment = pagerAdapter.getItem(index);
            onNoticeHidden(fragment);
            if (fragment instanceof BaseFieldFragment) {
                BaseFieldFragment fieldFragment = (BaseFieldFragment) fragment;
                fieldFragment.refresh();
            }
            updateTitle();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class FieldEditListener implements BaseFieldFragment.ResponseListener {
        @Override
        public void onResponseChanged(Field field) {
            // One readiness test sets both buttons, so Done follows the same rule as forward.
            boolean ready = field.getResponseProblem().ordinal() >= Field.Problem.NONE.ordinal();
            forwardButton.setEnabled(ready);
            doneButton.setEnabled(ready);
        }
    }

    private class FormPagerAdapter extends FragmentPagerAdapter {

        /**
         * The only record of which fragment sits at each index; getCount and getItem read it
         * directly, and onRestoreInstanceState replaces its contents.
         */
        private List<Fragment> pages;

        public FormPagerAdapter() {
            super(getSupportFragmentManager());
            pages = new ArrayList<Fragment>();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return position < pages.size() ? pages.get(position) : null;
        }

        @Override
        public int getItemPosition(Object returnedObject) {
            // -2 marks a page as gone, -1 as unchanged
            return pages.indexOf(returnedObject) == -1 ? -2 : -1;
        }

        public int indexOfField(Field field) {
            // Linear scan that returns the first page whose field equals the argument, or -1. The
            // review page is skipped because it is not a field page.
            int index = -1;
            for (int i = 0; i < pages.size(); i++) {
                Fragment fragment = pages.get(i);
                if (fragment instanceof BaseFieldFragment) {
                    Field fragmentField = ((BaseFieldFragment) fragment).getField();
                    if (fragmentField.equals(field)) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

        public int addPage(Field field) {
            // A null field builds the review page. The result is the new last index, for example 3
            // when three pages already exist.
            Fragment fragment = (field != null) ? createFieldPage(field) : createReviewPage(form);
            pages.add(fragment);
            notifyDataSetChanged();
            return pages.size() - 1;
        }

        private BaseFieldFragment createFieldPage(Field field) {
            BaseFieldFragment fragment = null;

            // A field type with no case here leaves fragment null, and null is returned with no
            // arguments set.
            switch (field.getFieldType()) {
                case DICTIONARY:
                    fragment = new DictionaryFieldFragment();
                    break;
                case COMMENT:
                    fragment = new CommentFieldFragment();
                    break;
                case WONG_BAKER:
                    fragment = new WongBakerFieldFragment();
                    break;
                case VAS:
                    fragment = new VasScaleFieldFragment();
                    break;
                case NRS:
                    fragment = new ScaleFieldFragment();
                    break;
                case VAS_BOX:
                    fragment = new BoxScaleFieldFragment();
                    break;
                case BRISTOL:
                    fragment = new DiscreteFieldFragment();
                    break;
                case DATE_TIME:
                    fragment = new DateTimeFieldFragment();
                    break;
                case TEXT:
                    fragment = new TextFieldFragment();
                    break;
                case NUMERIC:
                    fragment = new NumericFieldFragment();
                    break;
                case MULTI_SELECT_GROUP:
                    fragment = new MultiSelectFieldFragment();
                    break;
                case VAS_BOX_UPDATED:
                    fragment = new UpdatedBoxScaleFieldFragment();
                    break;
            }

            if (fragment != null) {
                Bundle args = new Bundle();
                // A field page gets only its field ID, under "fieldID"; the review page likewise
                // gets only the form ID, under "formID".
                args.putLong("fieldID", field.getID());
                fragment.setArguments(args);
            }

            return fragment;
        }

        private ReviewFragment createReviewPage(Form form) {
            ReviewFragment fragment = new ReviewFragment();
            Bundle args = new Bundle();
            args.putLong("formID", form.getID());
            fragment.setArguments(args);
            return fragment;
        }
    }

    private class FieldListener extends FormController.FormListener {

        @Override
        public void onFormFieldChanged(Form updatedForm) {
            // Events for other forms are ignored.
            if (updatedForm.equals(form)) {
                FormController formController = FormController.getInstance();
                Field currentField = formController.getCurrentField(updatedForm);
                // The controller's new current field is shown as a normal step, with back and
                // forward buttons.
                showField(currentField, false);
            }
        }

        @Override
        public void onFormEditingField(Form updatedForm) {
            if (updatedForm.equals(form)) {
                FormController formController = FormController.getInstance();
                Field fieldToEdit = formController.getCurrentField(updatedForm);
                // Same lookup as onFormFieldChanged, but shown in review-edit mode, with only Done
                // visible and the scrolling notice disabled.
                showField(fieldToEdit, true);
            }
        }

        @Override
        public void onFormReviewing(Form updatedForm) {
            if (updatedForm.equals(form)) {
                showReviewPage();
            }
        }

        @Override
        public void onFormResponsesInvalidated(Form updatedForm) {
            if (updatedForm.equals(form)) {
                // The dialog has only an OK button with no listener, so it informs without
                // changing the page.
                DialogUtils.showDialogWithResIds(FormActivity.this,
                        R.string.form_response_invalidated_title,
                        R.string.form_response_invalidated_message,
                        R.string.ok_button, null);
            }
        }
    }
}

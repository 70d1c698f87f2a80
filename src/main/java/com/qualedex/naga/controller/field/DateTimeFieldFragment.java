/*
 * Lets the subject enter a date, a time or both through a date picker and a time picker, with the
 * formatted value shown in a text box. Each picker change is copied into one shared Calendar,
 * written to the field as its response and announced through notifyResponseChanged. bindField sets
 * the format, earliest date, clock style and which pickers show, then loads any stored response
 * into the calendar and pickers; onCreateView must run first, as the pickers are found there.
 * bindFieldThen may ask the subject to confirm a future date before reporting ready.
 */
package com.qualedex.naga.controller.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.qualedex.babbage.model.DateTimeField;
import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.RaveDateFormat;
import com.qualedex.naga.DialogUtils;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeFieldFragment extends BaseFieldFragment<DateTimeField> {

    /**
     * Built in bindField from the field's format; updateEditText needs it whenever it shows a
     * value.
     */
    private RaveDateFormat dateFormat;
    EditText dateEdit;

    DatePicker datePicker;
    TimePicker timePicker;

    /**
     * Holds the value being edited; both picker listeners write into it and the response is taken
     * from it.
     */
    private Calendar calendar;

    /**
     * Set only by picker changes and reset on every bind. An untouched field skips the future-date
     * check in bindFieldThen.
     */
    private boolean userEdited;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.date_time_field_fragment, container, false);

        headerView = (TextView) root.findViewById(R.id.date_time_field_header);
        labelView = (TextView) root.findViewById(R.id.date_time_field_label);
        scrollingNotice = (ScrollingNoticeLayout) root.findViewById(R.id.scrolling_notice_layout);
        dateEdit = (EditText) root.findViewById(R.id.date_time_field_field);

        datePicker = (DatePicker)root.findViewById(R.id.date_time_date_picker);
        timePicker = (TimePicker)root.findViewById(R.id.date_time_time_picker);

        Calendar now = Calendar.getInstance();
        // The date picker opens on today; bindField later moves it to the calendar's value.
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                     new DatePicker.OnDateChangedListener() {
             @Override
             public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                 // Changes arriving while the fragment is not ready leave the calendar, the
                 // response and userEdited untouched.
                 if (!isReady()) {
                     return;
                 }
                 calendar.set(Calendar.YEAR, year);
                 calendar.set(Calendar.MONTH, month);
                 calendar.set(Calendar.DAY_OF_MONTH, day);

                 updateEditText(true);
                 userEdited = true;
                 field.setSubjectResponse(calendar.getTime());
                 notifyResponseChanged();
             }
         });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                if (!isReady()) {
                    return;
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                updateEditText(true);
                userEdited = true;
                field.setSubjectResponse(calendar.getTime());
                notifyResponseChanged();
            }
        });

        // by default, calendar will load current time.
        calendar = Calendar.getInstance(Locale.US);
        // The pickers have no seconds, so the seconds left over from the current time are cleared.
        calendar.set(Calendar.SECOND, 0);

        //rtl
        if(RtlHelper.isRightToLeft())
            RtlHelper.flipHorizontally(root);

        return root;
    }

    @Override
    public void bindField(final DateTimeField field) {
        dateFormat = new RaveDateFormat(field.getDateTimeFormat());

        // Dates before the field's distant-past limit cannot be picked.
        datePicker.setMinDate(field.getDistantPastResponse().getTime());
        // The clock style is applied in a posted Runnable, so it takes effect on a later pass of
        // this thread's message loop, after bindField returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                timePicker.setIs24HourView(field.isResponse24HourTime());
            }
        });

        boolean hasDate = field.isResponseWithDate();
        boolean hasTime = field.isResponseWithTime();
        // When the field asks for neither date nor time, none of these branches runs and the hint
        // and picker visibility stay as they were.
        if (hasDate && hasTime) {
            dateEdit.setHint(getString(R.string.date_time_date_time_hint));
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
        }
        else if (hasDate) {
            dateEdit.setHint(getString(R.string.date_time_date_hint));
            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
        }
        else if (hasTime) {
            dateEdit.setHint(getString(R.string.date_time_time_hint));
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
        }

        userEdited = false;
        Date response = field.getSubjectResponse();
        // With no stored response the calendar keeps its current value, the creation time or the
        // value from an earlier bind; the text box is left empty, yet the pickers still move to
        // that value.
        if (response != null) {
            calendar.setTime(response);
        }
        updateEditText(response != null);
        updatePickers();
    }

    @Override
    public void bindFieldThen(final DateTimeField field, final ReadyCallback callback) {
        // An untouched field reports ready at once, even if its stored response lies in the
        // future.
        if (!userEdited) {
            callback.onReady();
            return;
        }
        if ((field.isResponseWithDate()) &&
                (field.getResponseProblem() == Field.Problem.CONCERN_DATE_RESPONSE_IN_FUTURE)) {
            // A date later today passes without a prompt. Example: at 10:00 a response of 15:00
            // today is accepted, while any time tomorrow opens the dialog.
            if (isSameDay(calendar)) {
                callback.onReady();
            }
            else {
                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setTitle(R.string.date_time_is_in_future_title);
                builder.setMessage(R.string.date_time_is_in_future_message);
                // Continue accepts the date and reports ready; Modify only closes the dialog, so
                // the callback is not called and the subject stays on this field.
                builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onReady();
                    }
                });
                builder.setNegativeButton(R.string.modify_button, null);
                builder.show();
            }
        }
        else {
            callback.onReady();
        }
    }

    private void updateEditText(boolean showValue) {
        if (showValue) {
            Date response = calendar.getTime();
            dateEdit.setText(dateFormat.format(response));
        }
        else {
            dateEdit.setText(null);
        }
    }

    // Moves both pickers to the calendar's current value
    private void updatePickers() {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    private boolean isSameDay(Calendar other) {
        Calendar now = Calendar.getInstance(Locale.US);
        // Compares calendar year and day of year, so December 31 and January 1 of the next year
        // count as different days through the year even though they are adjacent.
        return (now.get(Calendar.YEAR) == other.get(Calendar.YEAR)) &&
                (now.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR));
    }
}

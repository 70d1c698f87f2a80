/*
 * Shows a field's answer as one line of text beneath the header, converting dictionary, date-time,
 * text and numeric responses to a string in setField. When no string results, including for any
 * other field type, the response label is hidden.
 */
package com.qualedex.naga.controller.review;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qualedex.babbage.model.DateTimeField;
import com.qualedex.babbage.model.DictionaryField;
import com.qualedex.babbage.model.DictionaryResponse;
import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.NumericField;
import com.qualedex.babbage.model.RaveDateFormat;
import com.qualedex.babbage.model.TextField;
import com.qualedex.naga.R;

import java.text.DecimalFormatSymbols;
import java.util.Date;

/**
 * Custom view that represents a text review row and it's data.
 */
public class TextReviewRow extends ReviewRow<Field> {

    private TextView responseLabel;

    public TextReviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        headerView = (TextView)findViewById(R.id.text_review_row_header);
        contentView = (TextView)findViewById(R.id.text_review_row_label);
        responseLabel = (TextView)findViewById(R.id.text_review_row_response_label);

        super.onFinishInflate();
    }

    @Override
    public void setField(Field field) {
        super.setField(field);

        String textValue = null;

        // Field types not listed here leave textValue null, which hides the label.
        switch (field.getFieldType())
        {
            case DICTIONARY:
                // Get label from DictionaryResponse
                DictionaryResponse dictionaryResponse = ((DictionaryField)field).getSubjectResponse();
                if (dictionaryResponse != null)
                {
                    // Only the response's user value is displayed.
                    textValue = dictionaryResponse.getUserValue();
                }
                break;
            case DATE_TIME:
                // Get formatted date
                DateTimeField dateTimeField = (DateTimeField)field;
                Date dateTime = dateTimeField.getSubjectResponse();
                if (dateTime != null) {
                    // The pattern comes from the field, so each date field controls its own
                    // formatting.
                    RaveDateFormat dateFormat = new RaveDateFormat(dateTimeField.getDateTimeFormat());
                    textValue = dateFormat.format(dateTime);
                }
                break;
            case TEXT:
                textValue = ((TextField)field).getSubjectResponse();
                break;
            case NUMERIC:
                NumericField numericField = (NumericField)field;
                // The separator follows the device's default locale, so 2.5 shows as 2,5 in a
                // locale that uses a decimal comma.
                char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                textValue = numericField.responseToString(numericField.getSubjectResponse(), separator);
                break;
        }

        // Visibility is set on every call, so a row that once showed an answer hides the label
        // again when the next field has none.
        responseLabel.setVisibility((textValue != null) ? View.VISIBLE : View.GONE);
        responseLabel.setText(textValue);

    }
}

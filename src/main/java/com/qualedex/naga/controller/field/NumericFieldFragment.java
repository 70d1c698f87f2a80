package com.qualedex.naga.controller.field;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualedex.babbage.model.NumericField;
import com.qualedex.babbage.model.NumericResponse;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;

/**
 * This class describes the numeric field used for input of numerical responses.
 */
public class NumericFieldFragment extends BaseFieldFragment<NumericField> {
  private char decimalSeparator;
  EditText editText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.numeric_field_fragment, container, false);
    headerView = (TextView) view.findViewById(R.id.numeric_field_header);
    labelView = (TextView) view.findViewById(R.id.numeric_field_label);
    scrollingNotice = (ScrollingNoticeLayout) view.findViewById(R.id.scrolling_notice_layout);
    editText = (EditText) view.findViewById(R.id.numeric_field_field);
    // Read once from the default locale when the view is built. Filtering, formatting and parsing
    // all use this separator.
    decimalSeparator = (DecimalFormatSymbols.getInstance().getDecimalSeparator());
    editText.setFilters(new InputFilter[]{
        new InputFilter() {
          @Override

          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Text set while binding bypasses the filter. Only single-character inserts and
            // deletions are checked, and longer sources pass unchanged. Returning "" rejects the
            // edit.
            if (isReady()) {//do not apply filters unless "ready"
              if (source.length() <= 1) {

                if (field.isManualDecimalEntryRequired()) {
                  //we have field that requires manual decimal setting, so all input values should conform to criterias
                  StringBuilder builder = new StringBuilder(dest.toString());
                  builder.replace(dstart, dend, source.toString().substring(start, end));
                  if (!field.isPartialOrFullResponse(builder.toString(), decimalSeparator)) {
                    source = "";
                  }
                } else {
                  //check that we have number here
                  if (!source.toString().matches("[0-9]")) {
                    // do not accept not digits, do not bother with decimal separator position
                    source = "";
                  } else {
                    //check that there is no false response
                    //we allow only one digit  that is 0 in case we do not have integer part digits
                    //in this case such number allows to create false response (e.g. 0.000, when maximum decimal part count is 3)
                    int falseResponseLength = (field.getMaximumResponseDecimalCount() + field.getMaximumResponseIntegerCount());
                    if (field.getMaximumResponseDecimalCount() > 0 && field.getMaximumResponseIntegerCount() > 0) {
                      // count in decimal separator
                      falseResponseLength++;
                    }
                    // With no integer digits the text starts with the separator, so the first
                    // digit sits at index 1.
                    final int nullIntegerCountIndex = field.getMaximumResponseIntegerCount() == 0 ? 1 : 0;//used to determine the max length to check
                    if (dest.length() >= falseResponseLength && dest.toString().charAt(nullIntegerCountIndex) != '0') {
                      source = "";
                    }
                  }
                }
              }
            }
            return source;
          }
        }
    });
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
        editText.setSelection(editText.getText().length());
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        // The watcher is detached while formatInput calls setText, otherwise every setText would
        // re-enter onTextChanged. Formatting runs even when not ready, so bound values are
        // formatted too.
        editText.removeTextChangedListener(this);
        formatInput(s, start, before, count);
        editText.addTextChangedListener(this);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Saves the text after formatting, parsed with the same separator.
        if (isReady()) {//do not save response if not ready
          String response = editText.getText().toString();
          field.setSubjectResponse(field.stringToResponse(response, decimalSeparator));
          notifyResponseChanged();
        }
      }
    });
    if (RtlHelper.isRightToLeft()) {
      RtlHelper.flipHorizontally(view);
    }
    return view;
  }

  /**
   * Mask numeric field string based on either xi.xfff or .xxxx format.
   *
   * @param cs
   * @param start
   * @param before
   * @param count
   */
  private void formatInput(CharSequence cs, int start, int before, int count) {
    int maxFraction = field.getMaximumResponseDecimalCount();

    // Text is left as typed when there are no decimals, when it is empty, or when manual decimal
    // entry is required.
    if (maxFraction == 0) {
      // no formatting marks
      return;
    }
    if (cs.length() == 0) {
      //nothing to process
      return;
    }

    if (field.isManualDecimalEntryRequired()) {
      //no formatting
      return;
    }
    final StringBuilder sb = new StringBuilder();//working buffer
    final int decSeparator = cs.toString().indexOf(decimalSeparator);
    final int fraction = field.getMaximumResponseDecimalCount();
    final int integer = field.getMaximumResponseIntegerCount();
//we need to ensure that zero integer part is not acceptable too
    final int nullIntegerCountIndex = integer == 0 ? 1 : 0;//used in coniditions to supply nothing to buffer in case x.xyzw-like field

    // The first digit typed into an empty field becomes the last decimal place. With 2 integer and
    // 3 decimal digits, "5" becomes "0.005"; with no integer digits it becomes ".005". fraction is
    // at least 1 here because of the early return.
    if (decSeparator == -1 && cs.length() == 1) {
      //we need to pad start value with zeroes in case it starts like .0123 or .1
      if (field.getMaximumResponseIntegerCount() > 0) {
        sb.append("0");
      }
      sb.append(decimalSeparator);
      char[] zeroes = new char[fraction - cs.length()];
      Arrays.fill(zeroes, '0');
      sb.append(new String(zeroes));
      sb.append(cs);
      editText.setText(sb.toString());
      editText.setSelection(sb.length());

    } else if (count > before &&// just check that we are adding new value
        (
            (cs.charAt(nullIntegerCountIndex) == '0')//either first integer part character is zero
                ||
                (decSeparator <= integer)//or  we modify something before decimal separator char
        )
        && decSeparator != -1//and  we already have separator (that is true)
        ) {
      // Appending a digit shifts every digit one place left across the separator. With 3 decimal
      // digits, "0.0056" becomes "00056", then "00.056", then "0.056" once the leading zero is
      // dropped.
      sb.append(cs);
      sb.replace(decSeparator, decSeparator + 1, "");
      sb.insert(sb.length() - fraction, decimalSeparator);
      //if first symbol is 0 remove it because we'd like to have value like 0.95 and not 00.95
      if (sb.charAt(0) == '0') {
        sb.replace(0, 1, "");
      }

      editText.setText(sb.toString());
      editText.setSelection(sb.length());
    } else if (count <= before) {
      if (decSeparator == -1) {
        sb.append(cs);
        // The separator itself was deleted, so it is put back after the integer-count digits. With
        // 2 integer digits, "12345" becomes "12.345".
        sb.insert(integer, decimalSeparator);
        editText.setText(sb.toString());
        editText.setSelection(sb.length());
      } else {
        sb.append(cs);
        // Deleting shifts digits right. "0.056" minus "6" is "0.05", which is rebuilt as "005",
        // then ".005", then "0.005".
        sb.replace(decSeparator, decSeparator + 1, "");
        final int fractionDigits = sb.length() < fraction ? sb.length() : fraction;//use min value of fraction and sb.length to prevent exceptions
        sb.insert(sb.length() - fractionDigits, decimalSeparator);


        if (decSeparator == 1) {//set leading zero for .123 case
          sb.insert(0, "0");
        }
        if (integer == 0) {//pad fields without integer digits
          sb.insert(1, "0");
        }
        // An all-zero result, whatever the separator, clears the field. Deleting from "0.005"
        // yields "0.000", which is emptied so the hint shows.
        if (sb.toString().replace(decimalSeparator, '.').matches("^0+\\.0+$|^\\.0+$")) {
          //"0.000" or .000
          editText.setText("");
        } else {
          editText.setText(sb.toString());
          editText.setSelection(sb.length());
        }
      }
    }
  }

  @Override
  public void bindField(NumericField field) {
    // The hint shows the maximum shape with the locale's separator. 2 integer and 3 decimal digits
    // give "00.000", and with no decimals no separator is shown.
    final int integerLength = field.getMaximumResponseIntegerCount();
    final int fractionLength = field.getMaximumResponseDecimalCount();
    final StringBuilder hintbuilder = new StringBuilder();
    for (int i = 0; i < integerLength; i++) {
      hintbuilder.append('0');
    }
    if (fractionLength > 0) {
      hintbuilder.append(decimalSeparator);
      for (int i = 0; i < fractionLength; i++) {
        //fill digits in fraction part
        hintbuilder.append('0');
      }
    }
    editText.setHint(hintbuilder.toString());
    NumericResponse subjectResponse = field.getSubjectResponse();
    String responseString = field.responseToString(subjectResponse, decimalSeparator);
    // ready is false here, so this text is formatted but not filtered or saved back as a response.
    editText.setText(responseString);
  }

  @Override
  public void bindFieldThen(NumericField field, ReadyCallback callback) {
    callback.onReady();
  }
}

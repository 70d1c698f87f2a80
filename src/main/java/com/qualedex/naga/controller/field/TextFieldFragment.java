/*
 * Lets the user type a text response and saves each edit as the field's response once the fragment
 * is ready. onCreateView finds the header, label, notice and edit box and attaches a watcher.
 * bindField sets the length hint and limit and then shows the stored response.
 */
package com.qualedex.naga.controller.field;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualedex.babbage.model.TextField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

/**
 * Field for user input of textual data.
 */
public class TextFieldFragment extends BaseFieldFragment<TextField> {
  /*
  Any field that accepts text input uses an edittext.
   */
  EditText editText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.text_field_fragment, container, false);
    headerView = (TextView) view.findViewById(R.id.text_field_header);
    labelView = (TextView) view.findViewById(R.id.text_field_label);
    scrollingNotice = (ScrollingNoticeLayout) view.findViewById(R.id.scrolling_notice_layout);
    editText = (EditText) view.findViewById(R.id.text_field_field);
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The base class clears ready around bindField, so the setText in bindField is neither
        // saved back nor reported as a response.
        if (isReady()) {//do not save response if not ready
          field.setSubjectResponse(editText.getText().toString());
          notifyResponseChanged();
        }
      }
    });
    if (RtlHelper.isRightToLeft()) {
      RtlHelper.flipHorizontally(view);
    }
    return view;
  }

  @Override
  public void bindField(TextField field) {
    int maxLength = field.getMaximumResponseLength();
    // Integer.MAX_VALUE means no limit, and in that case the hint and filters are left as they
    // were. Example: a limit of 1 picks the single-character hint, while a limit of 20 passes "20"
    // into the other hint.
    if (maxLength < Integer.MAX_VALUE) {
      String hintText = null;
      // Without getActivity() the hint is set to null, but the length filter is still applied.
      if (getActivity() != null) {
        hintText = maxLength == 1 ? getString(R.string.text_field_1_character_hint)
            : getString(R.string.text_field_n_character_hint, String.valueOf(maxLength));
      }
      editText.setHint(hintText);
      // Replaces the whole filter list with a single filter capped at maxLength.
      InputFilter filterArray[] = new InputFilter[1];
      filterArray[0] = new InputFilter.LengthFilter(maxLength);
      editText.setFilters(filterArray);
    }
    editText.setText(field.getSubjectResponse());
  }


  @Override
  public void bindFieldThen(TextField field, ReadyCallback callback) {
    // Invokes the callback immediately without binding anything.
    callback.onReady();
  }
}

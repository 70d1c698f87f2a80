/*
 * Shows a multi-select group as a list of tappable option rows beneath a non-selectable header row
 * that holds the base class's header and label views. onCreateView builds the list with an empty
 * adapter. bindField then fills the adapter with the group's visible options and gives every row
 * the height of the tallest. Tapping a row flips that option's selected flag, repaints only that
 * row and reports the change through notifyResponseChanged. The adapter builds its rows with the
 * inflater captured in onCreateView.
 */
package com.qualedex.naga.controller.field;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.model.MultiSelectGroupField;
import com.qualedex.babbage.model.MultiSelectOptionField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a group of MultiSelectField
 */
public class MultiSelectFieldFragment extends BaseFieldFragment<MultiSelectGroupField> {
  private Context context;
  ListView optionList;
  private OptionAdapter optionAdapter;
  private View headerRow;
  private LayoutInflater inflater;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    this.context = inflater.getContext();
    this.inflater = inflater;
    final View view = inflater.inflate(R.layout.multi_select_field_fragment, container, false);

    // The base class connects this notice to the holder activity in onResume, so it has to be
    // assigned here, before the fragment resumes.
    scrollingNotice = (ScrollingNoticeLayout) view.findViewById(R.id.scrolling_notice_layout);

    // Section header and prompt.
    headerRow = inflater.inflate(R.layout.multi_select_field_header_row, optionList, false);

    headerView = (TextView) headerRow.findViewById(R.id.multi_select_field_header);
    labelView = (TextView) headerRow.findViewById(R.id.multi_select_field_label);
    optionList = (ListView) view.findViewById(R.id.multi_select_field_list);
    // With isSelectable false the header row cannot be tapped. It still takes list position 0, so
    // every option row is shifted down by one.
    optionList.addHeaderView(headerRow, null, false);
    optionAdapter = new OptionAdapter(context, new ArrayList<MultiSelectOptionField>());
    optionList.setAdapter(optionAdapter);
    optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The index counts the header row. Because the header was added before setAdapter, the
        // list's own adapter wraps optionAdapter and maps the index past the header, so the item
        // is read through it rather than from optionAdapter.
        MultiSelectOptionField option = (MultiSelectOptionField) optionList.getAdapter().getItem(index);
        // The flag is changed on the option object itself and only this row is repainted, so the
        // adapter does not need a full refresh.
        option.setSelected(!option.getSelected());
        updateRowSelection(view, option.getSelected());
        notifyResponseChanged();
      }
    });
    // Under right-to-left layouts the whole view is mirrored, and getView right-aligns each row
    // label.
    if (RtlHelper.isRightToLeft()) {
      RtlHelper.flipHorizontally(view);
    }
    return view;
  }

  /**
   * Bind the visible options to the option list.
   *
   * @param field
   */
  public void bindField(final MultiSelectGroupField field) {
    // The options are replaced before measuring so that getCount covers the new set. Measuring
    // comes before the final notify so the rebuilt rows get the new height.
    optionAdapter.clear();
    optionAdapter.addAll(field.getVisibleOptions());
    optionAdapter.measureRowHeight();
    optionAdapter.notifyDataSetChanged();
  }

  @Override
  public void bindFieldThen(MultiSelectGroupField field, ReadyCallback callback) {
    callback.onReady();
  }

  private void updateRowSelection(View row, boolean selected) {
    row.setBackgroundResource(
        selected ? R.color.field_row_selected_bg_color : R.color.field_row_unselected_bg_color);
    ImageView checkBox = (ImageView) row.findViewById(R.id.multi_select_field_row_image);
    checkBox.setImageResource(
        selected ? R.drawable.check_box_check : R.drawable.check_box_default);
  }

  /**
   * All rows share one minimum height, which measureRowHeight sets.
   */
  private class OptionAdapter extends ArrayAdapter<MultiSelectOptionField> {
    /**
     * Height in pixels used until measureRowHeight runs while getActivity() is present.
     */
    private int rowHeight = 50;

    OptionAdapter(Context context, List<MultiSelectOptionField> list) {
      super(context, 0, list);
    }

    /**
     * Gives every row the height of the tallest one. Each row is inflated fresh and measured at up
     * to the display width with unbounded height and no minimum. With no options the loop does not
     * run and rowHeight becomes 0.
     */
    void measureRowHeight() {
      // Without an activity the display width cannot be read, so rowHeight keeps its current
      // value.
      Activity activity = getActivity();
      if (activity != null) {
        int maxHeight = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Zeroing rowHeight first means getView in the loop below applies no minimum height, so
        // the previous maximum cannot raise the new measurement.
        rowHeight = 0;

        for (int i = 0; i < getCount(); i++) {
          final View view = getView(i, null, optionList);
          view.measure(
              View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
          maxHeight = Math.max(view.getMeasuredHeight(), maxHeight);
        }

        rowHeight = maxHeight;
      }
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
      if (view == null) {
        view = inflater.inflate(R.layout.multi_select_field_row, parent, false);
      }
      // The height is also applied to recycled views. Example: if the options measure 48, 96 and
      // 60 pixels, every row gets a minimum of 96.
      view.setMinimumHeight(rowHeight);

      TextView multiSelectLabel = (TextView) view.findViewById(R.id.multi_select_field_row_label);
      if (RtlHelper.isRightToLeft()) {
        multiSelectLabel.setGravity(Gravity.RIGHT);
      }
      MultiSelectOptionField option = getItem(index);
      // (For accessibility) describe the row by the option's label.
      view.setContentDescription(option.getLabel());
      updateRowSelection(view, option.getSelected());
      multiSelectLabel.setText(option.getLabel());

      return view;
    }
  }
}

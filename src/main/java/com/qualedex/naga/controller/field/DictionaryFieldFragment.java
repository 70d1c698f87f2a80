/*
 * Presents the allowed responses as a single-choice list: position 0 is a header row holding the
 * field's header and label, and position p from 1 up shows possible response p - 1 with a radio
 * image. The list's checked position decides which radio is drawn as selected; a click checks the
 * row, redraws, writes the matching response to the field and notifies. bindField loads the
 * responses, measures the option rows so all share the tallest row's height, then restores the
 * checked row from the stored response.
 */
package com.qualedex.naga.controller.field;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualedex.babbage.model.DictionaryField;
import com.qualedex.babbage.model.DictionaryResponse;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

import java.util.List;

/**
 * UI controller for a DICTIONARY field, a field where the response must match one of a number of
 * possible predefined responses (e.g. an enumeration). To do this, we display a list of all of
 * the possible responses and let the subject select one.
 */
public class DictionaryFieldFragment extends BaseFieldFragment<DictionaryField> {

    /**
     * Created once per view and handed back by the adapter as row 0.
     */
    private View headerRow;
    ListView optionsList;

    private DictionaryAdapter adapter;
    private List<DictionaryResponse> possibleResponses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dictionary_field_fragment, container, false);

        headerRow =
                inflater.inflate(R.layout.dictionary_field_header_row, optionsList, false);

        // Header and label are looked up in the header row, not the root, so they scroll with the
        // list as its first row.
        headerView = (TextView)headerRow.findViewById(R.id.dictionary_field_header);
        labelView = (TextView)headerRow.findViewById(R.id.dictionary_field_label);
        scrollingNotice = (ScrollingNoticeLayout) root.findViewById(R.id.scrolling_notice_layout);

        optionsList = (ListView)root.findViewById(R.id.dictionary_field_list);
        optionsList.setAdapter(adapter = new DictionaryAdapter());
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long itemID) {
                // Checks the row first, so the redraw triggered next paints the radio images from
                // the new checked position.
                optionsList.setItemChecked(index, true);
                adapter.notifyDataSetChanged();

                // Row 0 is disabled, so index is at least 1 and index - 1 is a valid response
                // index.
                field.setSubjectResponse(possibleResponses.get(index - 1));
                notifyResponseChanged();
            }
        });

        //rtl
        if(RtlHelper.isRightToLeft())
            RtlHelper.flipHorizontally(root);

        return root;
    }

    @Override
    public void bindField(DictionaryField field) {
        possibleResponses = field.getPossibleResponses();
        // Heights are measured before the redraw, so the new rows appear at the shared height.
        adapter.measureRows();
        adapter.notifyDataSetChanged();

        DictionaryResponse response = field.getSubjectResponse();
        if (response != null) {
            // Example: a stored response at list index 2 checks and scrolls to position 3. A
            // response missing from the list gives -1 + 1 = 0, the header row.
            int position = possibleResponses.indexOf(response) + 1;

            optionsList.setItemChecked(position, true);

            optionsList.setSelection(position);
        } else {
            // Clears a check left from an earlier bind, so no radio stays drawn as selected.
            int position = optionsList.getCheckedItemPosition();
            if (position != AbsListView.INVALID_POSITION) {
                optionsList.setItemChecked(position, false);
            }

            optionsList.setSelection(AbsListView.INVALID_POSITION);
        }
    }

    @Override
    public void bindFieldThen(DictionaryField field, ReadyCallback callback) {
        callback.onReady();
    }

    private class DictionaryAdapter extends BaseAdapter {

        /**
         * Minimum height applied to each option row; it is 0 until measureRows has run.
         */
        private int rowHeight;

        /**
         * Runs each option row through getView, reusing one view per view type the way the list
         * recycles rows, and keeps the tallest measured height. Example: rows of 48, 96 and 60
         * pixels give rowHeight 96, so every option row is drawn at least 96 tall. Without an
         * attached activity it returns early and rowHeight keeps its previous value.
         */
        public void measureRows() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            SparseArray<View> views = new SparseArray<View>();
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int maxWidth = point.x;

            int maxHeight = 0;
            rowHeight = 0;
            // Starts at 1, so the header row is never measured.
            for (int index = 1; index < getCount(); index++) {
                int type = getItemViewType(index);
                View oldView = views.get(type);
                View newView = getView(index, oldView, optionsList);
                // Width is at most the display width. The height spec is UNSPECIFIED, so each
                // row takes its natural height.
                newView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                maxHeight = Math.max(newView.getMeasuredHeight(), maxHeight);
                if (oldView == null) {
                    views.put(type, newView);
                }
            }
            rowHeight = maxHeight;
        }

        @Override
        public int getCount() {
            // Before the first bind there are no rows at all; after it, n responses give n + 1
            // rows, e.g. 4 responses give 5.
            if (possibleResponses != null) {
                return possibleResponses.size() + 1;
            }
            return 0;
        }

        @Override
        public Object getItem(int index) {
            return (index == 0) ? null : possibleResponses.get(index - 1);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public boolean isEnabled(int index) {
            return index != 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int index) {
            return (index == 0 ? 0 : 1);
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            if (index == 0) {
                if (view == null) {
                    // Row 0 always uses headerRow, unless the list passes back a recycled view.
                    view = headerRow;
                }
            } else {
                DictionaryResponse response = (DictionaryResponse)getItem(index);
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.dictionary_field_row, viewGroup, false);
                }

                // Uses the height from measureRows. During measureRows itself it is 0, so each row
                // takes its natural height.
                view.setMinimumHeight(rowHeight);

                // The response text doubles as the row's accessibility description.
                view.setContentDescription(response.getUserValue());

                ImageView radioImage = (ImageView)view.findViewById(R.id.dictionary_field_row_image);

                // Reading the checked position on every draw keeps the radio images in step with
                // both clicks and binds.
                if(optionsList.getCheckedItemPosition() == index) {
                    radioImage.setImageResource(R.drawable.radio_btn_check);
                } else {
                    radioImage.setImageResource(R.drawable.radio_btn_default);
                }

                TextView responseLabel = (TextView)view.findViewById(R.id.dictionary_field_row_label);
                //rtl
                if(RtlHelper.isRightToLeft())
                    responseLabel.setGravity(Gravity.RIGHT);

                responseLabel.setText(response.getUserValue());
            }
            return view;
        }
    }
}

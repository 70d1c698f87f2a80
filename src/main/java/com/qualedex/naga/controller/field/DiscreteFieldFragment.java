/*
 * Offers seven buttons for a response from 1 to 7. The buttons are collected in order into one
 * list and each is tagged with its value; a click selects only that button, stores its tag as the
 * response and notifies. bindField reselects the button whose tag matches the stored response.
 */
package com.qualedex.naga.controller.field;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualedex.babbage.model.DiscreteField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * UI controller for a DISCRETE field (a field with a response from 1-7).
 */
public class DiscreteFieldFragment extends BaseFieldFragment<DiscreteField> {

    private Button type1Button;
    private Button type2Button;
    private Button type3Button;
    private Button type4Button;
    private Button type5Button;
    private Button type6Button;
    private Button type7Button;

    /**
     * Shared by the click listener and bindField; it outlives a single view, so onCreateView
     * refills it.
     */
    List<Button> buttons = new ArrayList<Button>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bristol_field_fragment, container, false);

        headerView = (TextView) root.findViewById(R.id.bristol_field_header);
        labelView = (TextView) root.findViewById(R.id.bristol_field_label);
        scrollingNotice = (ScrollingNoticeLayout) root.findViewById(R.id.scrolling_notice_layout);
        type1Button = (Button)root.findViewById(R.id.bristol_field_type_1_button);
        type2Button = (Button)root.findViewById(R.id.bristol_field_type_2_button);
        type3Button = (Button)root.findViewById(R.id.bristol_field_type_3_button);
        type4Button = (Button)root.findViewById(R.id.bristol_field_type_4_button);
        type5Button = (Button)root.findViewById(R.id.bristol_field_type_5_button);
        type6Button = (Button)root.findViewById(R.id.bristol_field_type_6_button);
        type7Button = (Button)root.findViewById(R.id.bristol_field_type_7_button);

        // Emptied first so a recreated view does not append a second set of seven buttons to the
        // list.
        buttons.clear();
        
        buttons.add(type1Button);
        buttons.add(type2Button);
        buttons.add(type3Button);
        buttons.add(type4Button);
        buttons.add(type5Button);
        buttons.add(type6Button);
        buttons.add(type7Button);

        View.OnClickListener listener =
                new View.OnClickListener() {
                    public void onClick(View button) {
                        for (Button otherButton : buttons) {
                            // Exactly one button ends up selected, the one that was clicked.
                            otherButton.setSelected(otherButton == button);
                        }
                        // The tag is the Integer set from index + 1 below.
                        field.setSubjectResponse((Integer)button.getTag());
                        notifyResponseChanged();
                    }
                };

        for (int index = 0; index < buttons.size(); index++) {
            Button bristolButton = buttons.get(index);
            // Example: the first button gets tag 1 and the seventh gets tag 7, matching the
            // response range.
            bristolButton.setTag(index + 1);
            bristolButton.setOnClickListener(listener);
        }

        //rtl
        if(RtlHelper.isRightToLeft())
            RtlHelper.flipHorizontally(root);

        return root;
    }

    @Override
    public void bindField(DiscreteField field) {
        Integer response = field.getSubjectResponse();
        for (Button button : buttons) {
            // Tags are Integers, so equals compares values. A null response leaves every button
            // unselected. onCreateView() must run first, or the buttons list is empty.
            button.setSelected(button.getTag().equals(response));
        }
    }

    @Override
    public void bindFieldThen(DiscreteField field, ReadyCallback callback) {
        // This field type needs no further checks, so the caller proceeds at once.
        callback.onReady();
    }
}

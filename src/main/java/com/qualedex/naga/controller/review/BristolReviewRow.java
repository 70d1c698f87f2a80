/*
 * Displays a discrete answer from 1 to 7 as a title, picture and description, taking each resource
 * from three static lookup tables that are filled once when the class loads. onFinishInflate binds
 * the inflated child views, including the inherited header and content views, and must have run
 * before setField. setField reads the field's response and either fills the type views and marks
 * the button selected, or only clears the selection.
 */
package com.qualedex.naga.controller.review;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualedex.babbage.model.DiscreteField;
import com.qualedex.naga.R;

/**
 * Custom view that represents a Bristol review row and it's data.
 */
public class BristolReviewRow extends ReviewRow<DiscreteField> {

    /**
     * Keys 1 to 7 map a response to a string resource id; imageResources and descriptionTexts use
     * the same keys, so all three tables must stay in step.
     */
    private static SparseIntArray titleTexts = new SparseIntArray();
    private static SparseIntArray imageResources;
    private static SparseIntArray descriptionTexts;
    private ImageView typeButton;
    private TextView typeTitle;
    private ImageView typeImage;
    private TextView typeDescription;

    static {
        // Define resource mappings
        titleTexts.put(1, R.string.bristol_type_1_title);
        titleTexts.put(2, R.string.bristol_type_2_title);
        titleTexts.put(3, R.string.bristol_type_3_title);
        titleTexts.put(4, R.string.bristol_type_4_title);
        titleTexts.put(5, R.string.bristol_type_5_title);
        titleTexts.put(6, R.string.bristol_type_6_title);
        titleTexts.put(7, R.string.bristol_type_7_title);

        imageResources = new SparseIntArray();
        imageResources.put(1, R.drawable.bristol_image_type_1);
        imageResources.put(2, R.drawable.bristol_image_type_2);
        imageResources.put(3, R.drawable.bristol_image_type_3);
        imageResources.put(4, R.drawable.bristol_image_type_4);
        imageResources.put(5, R.drawable.bristol_image_type_5);
        imageResources.put(6, R.drawable.bristol_image_type_6);
        imageResources.put(7, R.drawable.bristol_image_type_7);

        descriptionTexts = new SparseIntArray();
        descriptionTexts.put(1, R.string.bristol_type_1_description);
        descriptionTexts.put(2, R.string.bristol_type_2_description);
        descriptionTexts.put(3, R.string.bristol_type_3_description);
        descriptionTexts.put(4, R.string.bristol_type_4_description);
        descriptionTexts.put(5, R.string.bristol_type_5_description);
        descriptionTexts.put(6, R.string.bristol_type_6_description);
        descriptionTexts.put(7, R.string.bristol_type_7_description);
    }


    public BristolReviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        headerView = (TextView)findViewById(R.id.bristol_review_row_header);
        contentView = (TextView)findViewById(R.id.bristol_review_row_label);
        typeButton = (ImageView)findViewById(R.id.bristol_review_row_type_button);
        typeTitle = (TextView)findViewById(R.id.bristol_review_row_type_title);
        typeImage = (ImageView)findViewById(R.id.bristol_review_row_type_image);
        typeDescription = (TextView)findViewById(R.id.bristol_review_row_type_description);

        // The inherited headerView and contentView are assigned before the parent's
        // onFinishInflate runs, so they are already set when its code executes.
        super.onFinishInflate();
    }

    @Override
    public void setField(DiscreteField field) {
        super.setField(field);

        // SparseIntArray.get returns 0 for a key that is not in a table, so a response outside 1
        // to 7 reaches the setters below as resource id 0.
        Integer value = field.getSubjectResponse();
        if(value != null) {
            // Set the button content description, sets the appropriate value selected in snapshot review
            typeTitle.setText(titleTexts.get(value));
            typeImage.setImageResource(imageResources.get(value));
            typeDescription.setText(descriptionTexts.get(value));
            typeButton.setSelected(true);
            // For a response of 4 the content description becomes "B4".
            typeButton.setContentDescription("B" + value.toString());
        }
        else
        {
            // With no response only the selection is cleared; the title, image and description
            // keep whatever they last showed.
            typeButton.setSelected(false);
        }
    }
}

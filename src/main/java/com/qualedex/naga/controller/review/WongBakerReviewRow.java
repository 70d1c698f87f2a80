/*
 * Shows a discrete answer by selecting one of six face images for levels 0, 2, 4, 6, 8 and 10.
 * onFinishInflate binds the images, keeps them in a list in ascending order and tags each with its
 * level. setField then selects the image whose tag equals the response and deselects the rest.
 */
package com.qualedex.naga.controller.review;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualedex.babbage.model.DiscreteField;
import com.qualedex.naga.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view that represents a Wong Baker review row and it's data.
 */
public class WongBakerReviewRow extends ReviewRow<DiscreteField> {

    private ImageView level0Image;
    private ImageView level2Image;
    private ImageView level4Image;
    private ImageView level6Image;
    private ImageView level8Image;
    private ImageView level10Image;

    /**
     * Index i holds the image for level i * 2; the tags set below depend on this order.
     */
    private List<ImageView> levelImages = new ArrayList<>();

    public WongBakerReviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        headerView = (TextView)findViewById(R.id.wong_baker_review_row_header);
        contentView = (TextView)findViewById(R.id.wong_baker_review_row_label);
        level0Image = (ImageView)findViewById(R.id.wong_baker_review_row_level_0_image);
        level2Image = (ImageView)findViewById(R.id.wong_baker_review_row_level_2_image);
        level4Image = (ImageView)findViewById(R.id.wong_baker_review_row_level_4_image);
        level6Image = (ImageView)findViewById(R.id.wong_baker_review_row_level_6_image);
        level8Image = (ImageView)findViewById(R.id.wong_baker_review_row_level_8_image);
        level10Image = (ImageView)findViewById(R.id.wong_baker_review_row_level_10_image);

        // Store images in list
        levelImages.add(level0Image);
        levelImages.add(level2Image);
        levelImages.add(level4Image);
        levelImages.add(level6Image);
        levelImages.add(level8Image);
        levelImages.add(level10Image);

        // Set values as tags of each Image
        for (int i = 0; i < levelImages.size(); i++)
        {
            // Index 3 gets tag 6, matching level6Image.
            levelImages.get(i).setTag(i * 2);
        }

        super.onFinishInflate();
    }

    @Override
    public void setField(DiscreteField field) {
        super.setField(field);

        Integer value = field.getSubjectResponse();

        // Select corresponding image
        for (int i = 0; i < levelImages.size(); i++)
        {
            ImageView imageView = levelImages.get(i);
            // The boxed tag is compared with equals: a response of 6 selects the fourth image,
            // while an odd value such as 5, or a null response, selects none.
            imageView.setSelected((value != null) ? imageView.getTag().equals(value) : false);
        }
    }
}

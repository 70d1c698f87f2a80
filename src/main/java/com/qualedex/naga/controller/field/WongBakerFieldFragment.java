/*
 * Presents a DiscreteField as six buttons worth 0 to 10 in steps of two, and stores the tapped
 * button's value as the subject's response. onCreateView puts the buttons into a shared list in
 * ascending order, tags each with its value and gives all of them one click listener. That
 * listener and bindField both walk the list to mark one button, or none, as selected.
 * bindFieldThen reports ready without doing anything else, and right-to-left locales get the whole
 * view mirrored.
 */
package com.qualedex.naga.controller.field;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualedex.babbage.model.DiscreteField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;
import com.qualedex.naga.view.ScrollingNoticeLayout;

import java.util.ArrayList;
import java.util.List;

public class WongBakerFieldFragment extends BaseFieldFragment<DiscreteField> {

	private ImageButton               level0Button;
	private ImageButton               level2Button;
	private ImageButton               level4Button;
	private ImageButton               level6Button;
	private ImageButton               level8Button;
	private ImageButton               level10Button;
	/**
	 * Buttons in value order: a button's index times two becomes its tag, so reordering this list
	 * changes the values that get stored.
	 */
	List<ImageButton>                 buttons = new ArrayList<ImageButton>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.wong_baker_field_fragment, container, false);

		headerView = (TextView) fragmentView.findViewById( R.id.wong_baker_field_header );
		labelView = (TextView) fragmentView.findViewById( R.id.wong_baker_field_label );
		scrollingNotice = (ScrollingNoticeLayout) fragmentView.findViewById( R.id.scrolling_notice_layout );
		level0Button = (ImageButton) fragmentView.findViewById( R.id.wong_baker_field_level_0_button );
		level2Button = (ImageButton) fragmentView.findViewById( R.id.wong_baker_field_level_2_button );
		level4Button = (ImageButton) fragmentView.findViewById( R.id.wong_baker_field_level_4_button );
		level6Button = (ImageButton) fragmentView.findViewById( R.id.wong_baker_field_level_6_button );
		level8Button = (ImageButton) fragmentView.findViewById( R.id.wong_baker_field_level_8_button );
		level10Button = (ImageButton) fragmentView.findViewById( R.id.wong_baker_field_level_10_button );

		// The list lives as long as the fragment, so without this a second onCreateView would
		// leave buttons from the old view in the list, and the click handler and bindField would
		// update them too.
		buttons.clear();
		buttons.add( level0Button );
		buttons.add( level2Button );
		buttons.add( level4Button );
		buttons.add( level6Button );
		buttons.add( level8Button );
		buttons.add( level10Button );

		// One listener serves all six buttons: it selects only the tapped one, reads the value
		// back from that button's tag (8 for the fifth button), stores it and only then notifies.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for(ImageButton button : buttons) {
					button.setSelected(button == view);
				}
				Integer value = (Integer) view.getTag();
				field.setSubjectResponse(value);
				notifyResponseChanged();
			}
		};

		// Each button's tag is its pain level: 0, 2, 4, ... 10
		for(int buttonIndex = 0; buttonIndex < buttons.size(); ++buttonIndex) {
			ImageButton button = buttons.get(buttonIndex);
			// The int is autoboxed to an Integer, which is what the cast in the click handler and
			// the equals check in bindField rely on.
			button.setTag(buttonIndex * 2);
			button.setOnClickListener(onClickListener);
		}

		// Only the right-to-left case changes the view; otherwise the layout is returned as
		// inflated.
		if(RtlHelper.isRightToLeft()) {
			RtlHelper.flipHorizontally(fragmentView);
		}

		return fragmentView;
	}

	@Override
	public void bindField(DiscreteField field) {
		// Tags are set in onCreateView(), so bindField must run after it. A null or odd response selects
		// no button, because the tags are boxed even Integers compared with equals.
		Integer value = field.getSubjectResponse();
		for(ImageButton button : buttons) {
			button.setSelected(button.getTag().equals(value));
		}
	}

	@Override
	public void bindFieldThen(DiscreteField field, ReadyCallback readyCallback) {
		// Calls onReady at once, without touching the buttons or the given field.
		readyCallback.onReady();
	}

}

package com.qualedex.naga.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qualedex.naga.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This view shows a configurable number of single digit EditText fields and
 * requires one digit on each in order to show that a PIN has been entered.
 * Once a full PIN has been entered, a listener will be notified so that the
 * consuming app can execute its business logic.
 * 
 * This view reads the following custom XML attributes, in styleable order:
 * <ul>
 * <li>an integer that represents the number of single digit
 * fields to show. The default is <b>4</b>.
 * <li>a drawable to show for each digit field. If absent,
 * the background of each digit will match the theme.
 * <li>a dimension to use as both the width and the height for each of the
 * digit fields. The default is a pixel equivalent of 40dp.
 * <li>a dimension to use as the spacing for each of the
 * digit fields. That is, how much empty space should be shown between each
 * digit. The default is a pixel equivalent of 10dp.
 * </ul>
 */
public class PINView extends LinearLayout {
	
	private List<EditText> fields;
	private int currentIndex;
	private boolean suppressChanges;
	
	private AdvanceFieldFilter lengthFilter = new AdvanceFieldFilter();
	private FieldTextWatcher textWatcher = new FieldTextWatcher();
	private FieldFocusListener focusListener = new FieldFocusListener();
	private FieldTouchListener touchListener = new FieldTouchListener();
	private MaskTransformation transformationMethod = new MaskTransformation();
	
	private OnPINEnteredListener pinListener;
	
	public PINView(Context context) {
		this(context, null);
	}

	public PINView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor that allows the user to provide custom styling.
	 */
	public PINView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fields = new ArrayList<EditText>();
		setFocusable(true);
		setGravity(Gravity.CENTER);
		
		// Four digits by default.
		int digitCount = 4;
		// -1 marks a dimension as absent, because getDimensionPixelSize returns the default when
		// the attribute is missing.
		int digitSize = -1;
		Drawable digitBackground = null;
		int digitSpacing = -1;

		// Read the attributes of this view, using -1 to mark missing dimensions.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PINView);
		try {
			digitCount = a.getInt(R.styleable.PINView_digitCount, digitCount);
			digitBackground = a.getDrawable(R.styleable.PINView_digitBackground);
			digitSize = a.getDimensionPixelSize(R.styleable.PINView_digitSize, digitSize);
			digitSpacing = a.getDimensionPixelSize(R.styleable.PINView_digitSpacing, digitSpacing);
		} finally {
			a.recycle();
		}
		
		// Missing dimensions fall back to density-dependent defaults.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (digitSize == -1) {
			// default size is 40dp
			digitSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics);
		}
		if (digitSpacing == -1) {
			// default spacing is 10dp
			digitSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
		}
		
		// Set up each field as a single digit EditText with its own copy of the given background
		for (int i = 0; i < digitCount; i++) {
			LayoutParams params = new LayoutParams(digitSize, digitSize);
			// Spacing goes only between fields. At density 2, four fields give 4 × 80px + 3 × 20px
			// = 380px in total.
			if (i != 0) {
				params.setMarginStart(digitSpacing);
			}
			EditText field = new CursorEndEditText(context);
			field.setGravity(Gravity.CENTER_HORIZONTAL);
			field.setCursorVisible(false);
			if (digitBackground != null) {
				//noinspection deprecation
				field.setBackgroundDrawable(digitBackground.getConstantState().newDrawable(context.getResources()));
			}
			field.setFilters(new InputFilter[] { lengthFilter });
			field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			field.addTextChangedListener(textWatcher);
			field.setOnFocusChangeListener(focusListener);
			field.setOnTouchListener(touchListener);
			field.setTransformationMethod(transformationMethod);
			fields.add(field);
			addView(field, params);
		}
	}
	
	public int getFieldCount() {
		return fields.size();
	}
	
	public View getCurrentField() {
		// Every method indexing fields with currentIndex assumes at least one field. With a digit
		// count of zero or less, no fields exist and get(0) throws IndexOutOfBoundsException.
		EditText currentView = fields.get(currentIndex);
		// Once the current field is filled, the next field is the one expecting input. The last
		// field is returned as is.
		if (currentView.length() == 0 || currentIndex + 1 == fields.size()) {
			return currentView;
		}
		else {
			return fields.get(currentIndex + 1);
		}
	}
	
	/**
	 * Returns the current PIN entered. If the length of the returned PIN doesn't
	 * match the number of configured fields, the PIN is not complete yet.
	 */
	public Editable getPIN() {
		Editable pin = new SpannableStringBuilder();
		for (EditText view : fields) {
			pin.append(view.getText().toString());
		}
		return pin;
	}
	
	/**
	 * Sets the PIN to display. Characters set here still obey digit constraints,
	 * so each field will only display a number. Extra digits are ignored.
	 * <br/><br/>
	 * Note: This method will <b>NOT</b> trigger a PIN change event, so the
	 * user code should handle PIN changes as needed.
	 */
	public void setPIN(CharSequence pin) {
		try {
			// The flag keeps the filter from advancing and the watcher from notifying the listener
			// while fields are rewritten. The finally block always clears it, even if setting text
			// throws.
			suppressChanges = true;
			StringBuilder pinValues = new StringBuilder();
			if (pin != null) {
				// Only ASCII digits survive, so "1a2-3" becomes "123". Digits beyond the field
				// count are never shown.
				for (int i = 0; i < pin.length(); i++) {
					char c = pin.charAt(i);
					if ('0' <= c && c <= '9') {
						pinValues.append(c);
					}
				}
			}
			int lastFieldWithValue = -1;
			for (int i = 0; i < fields.size(); i++) {
				EditText field = fields.get(i);
				if (i < pinValues.length()) {
					field.setText(String.valueOf(pinValues.charAt(i)));
					lastFieldWithValue = i;
				}
				else {
					field.setText(null);
				}
			}
			// The current field becomes the last filled one, or the first when nothing was set.
			// For "12" on four fields, that is index 1.
			if (lastFieldWithValue != -1) {
				currentIndex = lastFieldWithValue;
			}
			else {
				currentIndex = 0;
			}
			if (hasFocus()) {
				fields.get(currentIndex).requestFocus();
			}
		} finally {
			suppressChanges = false;
		}
	}
	
	public void setOnPINEnteredListener(OnPINEnteredListener listener) {
		pinListener = listener;
	}
	
	/**
	 * Delegates focus-related events to the current field.
	 */
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		if (!isFocusable()) {
			return false;
		}
		// The view itself never takes focus. Focus requests go to the current field, and false is
		// returned when this view is not focusable.
		return fields.get(currentIndex).requestFocus(direction, previouslyFocusedRect);
	}
	
	@Override
	public void clearFocus() {
		super.clearFocus();
		// The current field may hold focus instead of this view, so both are cleared.
		fields.get(currentIndex).clearFocus();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Focus the current field and request the soft input for it.
		EditText current = fields.get(currentIndex);
		current.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A tap anywhere on the view focuses the current field and shows the keyboard before
		// default handling.
		imm.showSoftInput(current, 0);
		return super.onTouchEvent(event);
	}

	/**
	 * Listener for when the last field has been filled in, which could
	 * indicate a PIN has been entered.
	 */
	public interface OnPINEnteredListener {
		void onPINEntered(PINView pinView);
		void onPINChanged(PINView pinView);
	}
	
	/**
	 * Displays a dot instead of the actual PIN digit.
	 */
	private static class MaskTransformation implements TransformationMethod {
		
		/**
		 * Masks the character source sequence and displays a solid dot
		 * instead of the actual character.
		 */
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			// One dot for each character the field holds, following its text as it is edited.
			return PasswordTransformationMethod.getInstance().getTransformation(source, view);
		}

		@Override
		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
			// Nothing to handle.
		}
		
	}
	
	/**
	 * Most normal EditText controls allow for cursor placement and
	 * backward deletion. The PIN view handles this internally, so
	 * cursor placement should always be at the end of the field.
	 */
	private static class CursorEndEditText extends EditText {
		
		public CursorEndEditText(Context context) {
			super(context);
		}

		@Override
		protected void onSelectionChanged(int selStart, int selEnd) {
			super.onSelectionChanged(selStart, selEnd);
			// The selection is forced back to the end whenever it moves before it, so the cursor
			// cannot sit inside a field.
			if (selStart < getText().length()) {
				setSelection(getText().length());
			}
		}
		
	}
	
	/**
	 * When a single character is entered on a field, the field
	 * should automatically move to the next one without the user
	 * having to manually advance.
	 * 
	 */
	private class AdvanceFieldFilter extends InputFilter.LengthFilter {
		
		public AdvanceFieldFilter() {
			super(1);
		}

		@Override
		public CharSequence filter(final CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence result = super.filter(source, start, end, dest, dstart, dend);
			// While setPIN runs, fields take their values without advancing focus.
			if (suppressChanges) {
				return result;
			}
			// A full field (dest.length() == 1) receiving new input means the user typed past it.
			// The length filter drops that input here, and the posted task moves to the next field
			// and appends the same source there. Posting defers the focus move and the other
			// field's edit until this edit has finished. The last field never advances, so its
			// extra input is just dropped.
			if (source.length() != 0 && dest.length() == 1 && currentIndex + 1 < fields.size()) {
				post(new Runnable() {
					@Override
					public void run() {
						currentIndex++;
						fields.get(currentIndex).append(source); // Carry the typed input over to the next field
						fields.get(currentIndex).requestFocus();
					}
				});
			}
			return result;
		}
		
	}
	
	private class FieldTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (suppressChanges) {
				return;
			}
			// Each field holds at most one character, so an empty result is read as a deletion.
			// Focus steps back to the previous field, except on the first field.
			if (s.length() == 0) {
				// Empty strings mean that the delete key was pressed. If there
				// is a previous field, we should go back to it so it can be cleared.
				if (currentIndex - 1 >= 0) {
					post(new Runnable() {
						@Override
						public void run() {
							currentIndex--;
							fields.get(currentIndex).requestFocus();
						}
					});
				}
			}
			else if (currentIndex + 1 == fields.size() && pinListener != null) {
				// The listener is captured now. If setOnPINEnteredListener replaces it within the
				// delay, the old listener is notified.
				postDelayed(new PINEnteredRunnable(pinListener), 250);
			}
			if (pinListener != null) {
				pinListener.onPINChanged(PINView.this);
			}
		}
		
	}
	
	/**
	 * When a field has focus, ensure that it is the current field.
	 * 
	 */
	private class FieldFocusListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focus landing on any other field is sent back to the current one, so input always
			// goes to currentIndex.
			if (hasFocus && fields.indexOf(v) != currentIndex) {
				// If the current field doesn't have focus, we should give it focus.
				EditText view = fields.get(currentIndex);
				view.requestFocus();
			}
		}
	
	}
	
	private class FieldTouchListener implements OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Show the soft input for the current field when the touch ends.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Returning false below lets the field still handle the touch. The keyboard is
				// still shown for the current field rather than the touched one.
				imm.showSoftInput(fields.get(currentIndex), 0);
			}
			// Return false so that the normal touch handling persists.
			return false;
		}
		
	}
	
	/**
	 * Notifies the listener that the PIN has been entered; posted with a
	 * delay by the text watcher.
	 * 
	 */
	private class PINEnteredRunnable implements Runnable {

		private OnPINEnteredListener listener;
		
		public PINEnteredRunnable(OnPINEnteredListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			// Notify the listener that the PIN has been entered, which is
			// indicated by the final field being filled.
			listener.onPINEntered(PINView.this);
		}
		
		
	}
}

package com.qualedex.naga.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.qualedex.babbage.model.ScaleField;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;

import org.json.JSONObject;

/**
 * A custom view for NRS and VAS scales
 */
public class ScaleView extends View {
    /**
     * Color constants are opaque RGB unless made with argb; the two argb ones have alpha 191 and
     * 64, so boxes stay partly see-through over the background.
     */
    private static final int GREY_102_COLOR = Color.rgb(102, 102, 102);
    private static final int BLACK_26_COLOR = Color.rgb(26, 26, 26);
    private static final int TRANSLUCENT_WHITE_COLOR = Color.argb(191, 255, 255, 255);
    private static final int SELECTED_FILL_COLOR = Color.argb(64, 70, 158, 63);

    private static final int GREY_STROKE_COLOR = Color.rgb(102, 102, 102);
    private static final int GREEN_STROKE_COLOR = Color.rgb(70, 158, 63);

    private static final int TEXT_COLOR = GREY_102_COLOR;

    private int defaultWidth;
    private int defaultHeight;

    private float padding;

    private Paint strokePaint = new Paint();
    private Paint markerPaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint barStrokePaint = new Paint();

    private Paint textPaint = new Paint();

    private ScaleType type;

    /**
     * Orientation, bar style and marker style are always set in the constructor and never null
     * unless a setter passes null; the draw switches depend on that.
     */
    private ScaleField.Orientation orientation;
    private ScaleField.BarStyle barStyle;
    private ScaleField.MarkerStyle markerStyle;

    /**
     * Bounds are inclusive on both ends; a range of 0–10 gives 11 points.
     */
    private int minimumValue = 0;
    private int maximumValue = 101;

    /**
     * Null means nothing is selected; no marker is drawn and the description reports -1.
     */
    private Integer currentValue;

    private ValueChangeListener valueChangeListener;
    private JSONObject scaleDescription;

    /**
     * The types of scales
     */
    public enum ScaleType {

        /**
         * Numeric rating scale
         */
        NRS,

        /**
         * Visual analogue scale
         */
        VAS,
    }

    /**
     * Called only from touch handling, on every down and move event, even when the value did not
     * change. setValue never calls it. oldValue is null on the first touch.
     */
    public interface ValueChangeListener {
        void onValueChanged(ScaleView view, Integer oldValue, Integer newValue);
    }

    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default size is 280dp along the line and 60dp across it; padding is 15dp at each end of the
     * line.
     */
    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Convert default dimensions from dp to px
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, metrics);
        defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics);
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);

        // Prepare the paints
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(GREY_102_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);

        markerPaint.setAntiAlias(true);
        markerPaint.setColor(BLACK_26_COLOR);

        fillPaint.setStyle(Paint.Style.FILL);

        barStrokePaint.setStyle(Paint.Style.STROKE);

        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Get configuration values from the XML
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScaleView);
        // Attribute indices 0–4 are positions in R.styleable.ScaleView. Enum values are
        // read by ordinal, so reordering ScaleType or the ScaleField enums changes what existing
        // XML values mean.
        try {
            this.type = ScaleType.values()[attributes.getInt(0, ScaleType.NRS.ordinal())];
            this.orientation = ScaleField.Orientation.values()[attributes.getInt(1, ScaleField.Orientation.HORIZONTAL.ordinal())];
            this.barStyle = ScaleField.BarStyle.values()[attributes.getInt(2, ScaleField.BarStyle.BARE.ordinal())];
            this.markerStyle = ScaleField.MarkerStyle.values()[attributes.getInt(3, ScaleField.MarkerStyle.TRIANGLE.ordinal())];
            setClickable(attributes.getBoolean(4, true));
        } finally {
            // In finally so the TypedArray is recycled even if an ordinal is out of range and
            // values() throws.
            attributes.recycle();
        }
    }

    public ScaleField.Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(ScaleField.Orientation orientation) {
        this.orientation = orientation;
        this.invalidate();
    }

    /**
     * @return the type of this scale
     */
    public ScaleType getType() {
        return type;
    }

    /**
     * Changes the scale type
     * Invalidates the scale state
     */
    public void setType(ScaleType type) {
        this.type = type;
        invalidate();
    }

    /**
     * @return the bar style of this scale
     */
    public ScaleField.BarStyle getBarStyle() {
        return barStyle;
    }

    public void setBarStyle(ScaleField.BarStyle barStyle) {
        this.barStyle = barStyle;
        invalidate();
    }

    /**
     * @return the marker style of this scale
     */
    public ScaleField.MarkerStyle getMarkerStyle() {
        return markerStyle;
    }

    public void setMarkerStyle(ScaleField.MarkerStyle markerStyle) {
        this.markerStyle = markerStyle;
        invalidate();
    }

    /**
     * @return the minimum dot number on this scale
     */
    public int getMinimumValue() {
        return minimumValue;
    }

    /**
     * Changes the minimum dot number on this scale
     *
     * @param minimumValue the new minimum dot numbers
     */
    public void setMinimumValue(int minimumValue) {
        // Clamps a selection below the new minimum so it stays in range; the listener is not
        // called.
        this.minimumValue = minimumValue;
        if (currentValue != null && currentValue < minimumValue)
            currentValue = minimumValue;
        invalidate();
    }

    /**
     * @return the maximum dot number on this scale
     */
    public int getMaximumValue() {
        return maximumValue;

    }

    /**
     * Changes the maximum dot number on this scale
     *
     * @param maximumValue the new maximum dot numbers
     */
    public void setMaximumValue(int maximumValue) {
        // Clamps a selection above the new maximum so it stays in range; the listener is not
        // called.
        this.maximumValue = maximumValue;
        if (currentValue != null && currentValue > maximumValue)
            currentValue = maximumValue;
        invalidate();
    }

    /**
     * @return the currently selected dot number, or null if none selected
     */
    public Integer getValue() {
        return currentValue;
    }

    /**
     * Sets the currently selected value to be shown by the scale
     *
     * @param value the new selected value (pass null to reset the selection)
     */
    public void setValue(Integer value) {
        // Both bounds are inclusive. Null clears the selection; any out-of-range value throws and
        // leaves the state unchanged.
        if (value == null || (value >= minimumValue && value <= maximumValue)) {
            this.currentValue = value;
            // Only rewrites the description once setScaleDescriptionData has stored one.
            updateDescriptionValue();
            invalidate();
        } else {
            throw new IllegalArgumentException("The value is not in the range " + minimumValue + "–" + maximumValue + ": " + value);
        }
    }

    public ValueChangeListener getValueChangeListener() {
        return valueChangeListener;
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isClickable()) {
            // To prevent scrolling the scroll view
            int action = event.getAction();

            ViewParent parent = this.getParent();

            if (parent != null) {
                if (action == MotionEvent.ACTION_DOWN) {
                    // Stops ancestors such as a scroll view from taking over the gesture while the
                    // user drags along the scale. It is released on ACTION_UP.
                    parent.requestDisallowInterceptTouchEvent(true);
                } else  if (action == MotionEvent.ACTION_UP) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }

            // Returns true for every event while clickable, so the view keeps the whole gesture.
            // Only down and move events change the value.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {

                float offset;
                float length;

                // The visual line's offset and length
                if (orientation == ScaleField.Orientation.HORIZONTAL) {
                    offset = event.getX(0);
                    length = getWidth();
                } else {
                    offset = event.getY(0);
                    length =  getHeight();
                }

                // Take the padding into account
                offset -= padding;
                // Truncated to whole pixels. For example, a 310px width with 15px padding gives
                // 280.
                length = (int) (length - 2 * padding);

                // Reverse the values for vertical orientation and for RTL layouts
                if ((orientation == ScaleField.Orientation.VERTICAL) || (RtlHelper.isRightToLeft()))
                    offset = length - offset;

                // Constraint the offset to the view
                if (offset < 0) {
                    offset = 0;
                } else if (offset > length) {
                    offset = length;
                }

                // Convert the coordinates into a stop index
                float ratio = offset / length;
                Integer oldValue = currentValue;
                // Rounds to the nearest stop. For example, offset 125 of length 250 on 0–10 gives
                // 0 + round(0.5 × 10) = 5.
                Integer newValue = minimumValue + Math.round(ratio * (maximumValue - minimumValue));

                setValue(newValue);
                if (valueChangeListener != null)
                    valueChangeListener.onValueChanged(this, oldValue, newValue);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults are swapped for vertical scales, so the 280dp side always runs along the line.
     * EXACTLY takes the offered size, AT_MOST caps the default by it, and UNSPECIFIED uses the
     * default.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default width and height depend on orientation

        // 1. Get the measurement metadata
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // 2. Get the offered width and height
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // 3. Process the width
        int newWidth;

        if (widthMode == View.MeasureSpec.EXACTLY) {
            newWidth = widthSize;
        } else {
            newWidth = (orientation == ScaleField.Orientation.HORIZONTAL) ? defaultWidth : defaultHeight;
            if (widthMode == View.MeasureSpec.AT_MOST) {
                newWidth = Math.min(newWidth, widthSize);
            }
        }

        // 4. Process the height
        int newHeight;

        if (heightMode == View.MeasureSpec.EXACTLY) {
            newHeight = heightSize;
        } else {
            newHeight = (orientation == ScaleField.Orientation.HORIZONTAL) ? defaultHeight : defaultWidth;
            if (heightMode == View.MeasureSpec.AT_MOST) {
                newHeight = Math.min(newHeight, heightSize);
            }
        }

        // 5. Save the size
        setMeasuredDimension(newWidth, newHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is drawn here directly before the scale lines.
        Drawable background = getBackground();
        if (background != null) {
            background.draw(canvas);
        }

        // To convert to dp
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Every type other than NRS is drawn as a VAS.
        if (type == ScaleType.NRS) {
            drawScale(canvas, metrics);
        } else {
            drawVasScale(canvas, metrics);
        }
    }

    /**
     * The NRS layout always spans the view width and is never rotated; orientation affects only
     * VAS drawing and touch mapping.
     */
    private void drawScale(Canvas canvas, DisplayMetrics metrics) {
        float offset = padding;
        float length = getWidth() - 2 * padding;

        // Draw the boxes or lines and numbers
        if (barStyle == ScaleField.BarStyle.BOXES) {
            // Boxes sit 10dp from the top and are 30dp tall. No marker is drawn in this style; the
            // selected box is highlighted instead.
            drawBoxes(canvas, metrics, offset, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics), length, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics));
        } else {
            // The line sits at 40% of the height, leaving room for the numbers near the bottom.
            float y = getHeight() * 0.4f;
            float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
            drawNumberedLine(canvas, metrics, offset, y, length, lineHeight);

            // Draw the marker if there is one
            if (currentValue != null) {
                drawMarker(canvas, metrics, offset, y, length, lineHeight, new Matrix());
            }
        }
    }

    private void drawBoxes(Canvas canvas, DisplayMetrics metrics, float left, float top, float width, float height) {
        // At most 11 boxes. Each box covers valuesPerBox consecutive values. For example, 0–109
        // gives 11 boxes of 10 values, and the first box covers 0–9 and is labelled (0 + 9) / 2 =
        // 4.
        final int pointCount = Math.min(11, maximumValue - minimumValue + 1);
        float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        // Box width is what is left after the 4dp gaps, divided evenly among the boxes.
        float boxWidth = (width - (pointCount - 1) * gap) / pointCount;
        int valuesPerBox = (maximumValue - minimumValue + 1) / pointCount;
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        float selectedStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        float valueTop;

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics));
        Rect bounds = new Rect();
        textPaint.getTextBounds("0", 0, 1, bounds);
        // Vertically centres the digit height in the box, measured from "0", and uses that as the
        // text baseline.
        valueTop = top + height/ 2 + bounds.height() / 2;

        for (int i = 0; i < pointCount; i++) {
            int min = minimumValue + i * valuesPerBox;
            int max = min + valuesPerBox - 1;

            boolean isSelected = currentValue != null && currentValue >= min && currentValue <= max;

            // Fill and stroke paints are shared between boxes, so both branches must set colour
            // and width.
            if (isSelected) {
                fillPaint.setColor(SELECTED_FILL_COLOR);
                barStrokePaint.setColor(GREEN_STROKE_COLOR);
                barStrokePaint.setStrokeWidth(selectedStrokeWidth);
            } else {
                fillPaint.setColor(TRANSLUCENT_WHITE_COLOR);
                barStrokePaint.setColor(GREY_STROKE_COLOR);
                barStrokePaint.setStrokeWidth(strokeWidth);
            }

            // RTL support
            float startX;
            // In RTL box 0 starts at the right edge, and later boxes move left by one box and one
            // gap each.
            if (RtlHelper.isRightToLeft())
                startX = left + width - (i * boxWidth + boxWidth + i * gap);
            else
                startX = left + i * boxWidth + i * gap;

            Path outerPath = new Path();
            outerPath.addRect(startX, top, startX + boxWidth, top + height, Path.Direction.CW);

                canvas.drawPath(outerPath, fillPaint);
                canvas.drawPath(outerPath, barStrokePaint);

            // Draw the number in the middle
            int middleOfPoints = (min + max) / 2;
            canvas.drawText(String.valueOf(middleOfPoints), startX + boxWidth/2, valueTop, textPaint);
        }
    }

    private void drawNumberedLine(Canvas canvas, DisplayMetrics metrics, float left, float y, float width, float height) {
        float lineThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        strokePaint.setStrokeWidth(lineThickness);

        Path path = new Path();

        // Main line
        path.moveTo(left, y);
        path.lineTo(left + width, y);
        canvas.drawPath(path, strokePaint);

        // Stops
        float stopExtension = height / 2;

        // To draw the numbers
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics));
        Rect bounds = new Rect();
        textPaint.getTextBounds("0", 0, 1, bounds);
        // Baseline of the numbers, near the bottom of the view
        float numbersTextOffset = getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics);

        int pointIndex;

        path.reset();
        // One stop per value, at i / l of the width. For example, 0–10 over 250px puts a stop
        // every 25px. Labels show minimumValue + i.
        for (int i = 0, l = maximumValue - minimumValue; i <= l; i++) {
            pointIndex = i;
            float offset = (float) pointIndex / l * width;
            // RTL support
            float stopOffset;
            if (RtlHelper.isRightToLeft())
                stopOffset = left + width - offset;
            else
                stopOffset = left + offset;
            path.moveTo(stopOffset, y - stopExtension);
            path.lineTo(stopOffset, y + stopExtension);
            canvas.drawText(String.valueOf(pointIndex + minimumValue), stopOffset, numbersTextOffset, textPaint);
        }

        // All stops go into one path and are drawn once after the loop, with the same stroke as
        // the main line.
        canvas.drawPath(path, strokePaint);
    }

    /**
     * VAS geometry is computed as if horizontal: "along" is the distance on the line and "x" is
     * the position across it. The matrix maps the result for vertical scales.
     */
    private void drawVasScale(Canvas canvas, DisplayMetrics metrics) {
        Matrix transform = new Matrix();

        // Calculate line parameters
        if (orientation == ScaleField.Orientation.VERTICAL) {
            // Vertical - rotate 90° CCW and move the result back into the view
            transform.postRotate(-90);
            // Rotating by -90° and then translating maps (along, across) to (across, H − along).
            // The line then runs upward, with the minimum at the bottom and the cross position
            // becoming the screen x.
            transform.postTranslate(0, getHeight());
        }

        float x, length, stopHeight;

        stopHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        if (orientation == ScaleField.Orientation.HORIZONTAL) {
            length = getWidth() - 2 * padding;
            // The line is centred across the view; for vertical scales that uses the width.
            x = getHeight() / 2;
        } else {
            length = getHeight() - 2 * padding;
            x = getWidth() / 2;
        }

        drawLines(canvas, metrics, padding, x, length, stopHeight, transform);

        // Draw the marker if there is one
        if (currentValue != null) {
            drawMarker(canvas, metrics, padding, x, length, stopHeight, transform);
        }
    }

    private void drawLines(Canvas canvas, DisplayMetrics metrics, float offset, float x, float length, float stopHeight, Matrix transform) {
        // With the 20dp stopHeight, stop half-heights are 10dp full, 7.5dp large and 5dp medium.
        float barStopXOffset = stopHeight / 2;
        float barStopXOffsetLarge = 0.75f * barStopXOffset;
        float barStopXOffsetMedium = 0.5f * barStopXOffset;

        float mediumStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        float thinStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        float thickStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));

        // Main line
        Path path = new Path();
        path.moveTo(offset, x);
        path.lineTo(offset + length, x);
        path.transform(transform);
        canvas.drawPath(path, strokePaint);

        // BARE and any unlisted style draw only the main line.
        switch (barStyle) {
            case LINE_BEGIN_END:
                strokePaint.setStrokeWidth(mediumStrokeWidth);

                path.reset();
                path.moveTo(offset, x - barStopXOffset);
                path.lineTo(offset, x + barStopXOffset);
                path.moveTo(offset + length, x - barStopXOffset);
                path.lineTo(offset + length, x + barStopXOffset);
                path.transform(transform);
                canvas.drawPath(path, strokePaint);
                break;
            case LINE_BEGIN_MIDDLE_END:
                strokePaint.setStrokeWidth(mediumStrokeWidth);

                path.reset();
                path.moveTo(offset, x - barStopXOffset);
                path.lineTo(offset, x + barStopXOffset);
                path.moveTo(offset + length / 2, x - barStopXOffset);
                path.lineTo(offset + length / 2, x + barStopXOffset);
                path.moveTo(offset + length, x - barStopXOffset);
                path.lineTo(offset + length, x + barStopXOffset);
                path.transform(transform);
                canvas.drawPath(path, strokePaint);
                break;
            case LINE_GROUPS:
                strokePaint.setStrokeWidth(mediumStrokeWidth);

                path.reset();

                // One stop per tenth of the range, or per point in a range of fewer than ten. For
                // example, 0–100 gives group size 10 and stops at 0, 10, … 100. The large stops are
                // at 0, 50 and 100.
                int groupSize = Math.max(1, (maximumValue - minimumValue + 1) / 10);
                int pointIndex;

                float drawPos;
                float stopOffset;

                for (int i = 0, l = maximumValue - minimumValue; i <= l; i+= groupSize) {
                    pointIndex = i;
                    stopOffset = (float) pointIndex / l * length;
                    // RTL support - needed only for horizontal orientation
                    if (RtlHelper.isRightToLeft() && orientation == ScaleField.Orientation.HORIZONTAL)
                        drawPos = offset + length - stopOffset;
                    else
                        drawPos = offset + stopOffset;
                    // Large stops reach a full stopHeight each side of the line; medium stops
                    // reach a half stopHeight.
                    if (i == 0 || i == l || i == l / 2) {
                        // Large stops
                        path.moveTo(drawPos, x - 2 * barStopXOffset);
                        path.lineTo(drawPos, x + 2 * barStopXOffset);
                    } else {
                        // Medium stops
                        path.moveTo(drawPos, x - 2 * barStopXOffsetMedium);
                        path.lineTo(drawPos, x + 2 * barStopXOffsetMedium);
                    }
                }

                path.transform(transform);
                canvas.drawPath(path, strokePaint);
                break;
            case BOXES: // Drawn the same way as LINE_ALL
            case LINE_ALL:

                boolean tinyPoint;
                // With 20 or more steps, stop heights and widths vary by position; with fewer,
                // every inner stop looks the same.
                tinyPoint = (maximumValue - minimumValue >= 20);

                float drawPos2;
                float stopOffset2;
                float heightToDraw = 0;
                for (int i = 0, l = maximumValue - minimumValue; i <= l; i++) {

                    // Stroke width can change per stop, so each stop is its own path, reset and
                    // drawn inside the loop.
                    path.reset();
                    if (tinyPoint) {
                        // Many stops: thick end stops, thin stops in between
                        if ((i != 0) && (i != l)) {
                            strokePaint.setStrokeWidth(thinStrokeWidth);
                        } else {
                            strokePaint.setStrokeWidth(thickStrokeWidth);
                        }

                        // Full height on multiples of 10 and the end, larger on multiples of 5
                            if ((i % 10 == 0) || (i == l)) {
                                heightToDraw = barStopXOffset;
                            } else if (i % 5 == 0) {
                                heightToDraw = barStopXOffsetLarge;
                            } else {
                                heightToDraw = barStopXOffsetMedium;
                            }
                    } else {
                        // Few stops: medium stroke, full height only at the ends
                        strokePaint.setStrokeWidth(mediumStrokeWidth);

                            if ((i != 0) && (i != l)) {
                                heightToDraw = barStopXOffsetMedium;
                            } else {
                                heightToDraw = barStopXOffset;
                            }
                    }
                    stopOffset2 = (float) i / (float) l * length;
                    // RTL support
                    if (RtlHelper.isRightToLeft() && orientation == ScaleField.Orientation.HORIZONTAL)
                        drawPos2 = offset + length - stopOffset2;
                    else
                        drawPos2 = offset + stopOffset2;

                    path.moveTo(drawPos2, x - heightToDraw);
                    path.lineTo(drawPos2, x + heightToDraw); // plain line

                    path.transform(transform);
                    canvas.drawPath(path, strokePaint);
                }

                break;
        }

    }

    /**
     * Used for NRS with an identity matrix and for VAS with the orientation matrix; y is the cross
     * position of the line.
     */
    private void drawMarker(Canvas canvas, DisplayMetrics metrics, float offset, float y, float length, float stopHeight, Matrix transform) {
        // The float cast comes before the division so the position is fractional. For example,
        // value 3 on 0–10 over 250px gives 75px.
        float progressLength = (float) (currentValue - minimumValue)/ (maximumValue - minimumValue) * length;
        float centerX;
        // RTL support needed only for horizontal orientation
        if (RtlHelper.isRightToLeft() && orientation == ScaleField.Orientation.HORIZONTAL)
            centerX = offset + length - progressLength;
        else
            centerX = offset + progressLength;

        // Common quantities
        switch (markerStyle) {
            // markerPaint is shared across styles, so each one sets its own paint style, and
            // stroke width where it strokes.
            case CIRCLE:
                // Filled, 7.5dp radius
                markerPaint.setStyle(Paint.Style.FILL);
                break;
            case X:
            case BOLD_X:
                // No fill, 2dp or 6dp stroke, 15dp diameter
                markerPaint.setStyle(Paint.Style.STROKE);
                markerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        markerStyle == ScaleField.MarkerStyle.BOLD_X ? 6 : 2, metrics));
                break;
            case LINE:
                // No fill, 4dp stroke
                markerPaint.setStyle(Paint.Style.STROKE);
                markerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics));
                break;
            case TRIANGLE:
                // Filled triangle
                markerPaint.setStyle(Paint.Style.FILL);
                break;
        }

        Path path = new Path();

        switch (markerStyle) {
            case CIRCLE:
                path.addCircle(centerX, y, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, metrics), Path.Direction.CW);
                break;
            case X:
            case BOLD_X:
                float handleOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, metrics);
                path.moveTo(centerX - handleOffset, y - handleOffset);
                path.lineTo(centerX + handleOffset,  y + handleOffset);
                path.moveTo(centerX + handleOffset, y - handleOffset);
                path.lineTo(centerX - handleOffset, y + handleOffset);
                break;
            case LINE:
                // The line marker extends 15dp each side of the line, 30dp in total.
                float handleOffsetinverse = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
                path.moveTo(centerX, y - handleOffsetinverse);
                path.lineTo(centerX, y + handleOffsetinverse);
                break;
            case TRIANGLE:

                float offsetHigh = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);

                float triangleHalfWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.67f, metrics);

                // The triangle height is the half-width × 1.414, about 9.43dp for a 6.67dp
                // half-width. The triangle points at the line.
                float offsetHighAndLow = triangleHalfWidth*(1.414f); // (1/0.707) = 1.414f

                // The apex sits 1dp beyond the end of the stops, so it does not overlap them.
                float heightToHalf = stopHeight/2;

                // RTL support

                if (RtlHelper.isRightToLeft() && orientation == ScaleField.Orientation.VERTICAL) {

                    //vertical only
                    path.moveTo(centerX, y + heightToHalf + offsetHigh);
                    path.lineTo(centerX - triangleHalfWidth, y + heightToHalf + offsetHigh +  offsetHighAndLow);
                    path.lineTo(centerX + triangleHalfWidth, y + heightToHalf + offsetHigh + offsetHighAndLow);
                    path.lineTo(centerX, y + heightToHalf + offsetHigh);

                } else {
                    path.moveTo(centerX, y - heightToHalf - offsetHigh);
                    path.lineTo(centerX - triangleHalfWidth, y - heightToHalf - offsetHigh - offsetHighAndLow);
                    path.lineTo(centerX + triangleHalfWidth, y - heightToHalf - offsetHigh - offsetHighAndLow);
                    path.lineTo(centerX, y - heightToHalf - offsetHigh);
                }

                break;
        }

        path.transform(transform);

        canvas.drawPath(path, markerPaint);

    }

    /**
     * Update the description of the view with all necessary details
     * @param sMinDescription    "Minimum value" string description
     * @param sMedianDescription "Median value" string description
     * @param sMaxDescription    "Maximum value" string description
     * @param sTitle             "Title" string
     * @param sSubtitle          "Subtitle" string
     * @param sFooter          "Footer" string
     */
    public void setScaleDescriptionData(String sMinDescription, String sMedianDescription, String sMaxDescription, String sTitle, String sSubtitle, String sFooter) {
        // The whole description is serialised into contentDescription as JSON. It is also kept so
        // that later value changes can update just "datapoint".
        JSONObject metadata = new JSONObject();
        // Step 1: fill its JSON representation
        try {
            // -1 stands for no selection.
            metadata.put("datapoint", currentValue == null ? -1 : currentValue);
            metadata.put("control_name", type == ScaleType.NRS ? "NRS" : "VAS");
            // Counts points inclusively; 0–10 gives 11.
            metadata.put("ScalePoints", maximumValue - minimumValue + 1);
            metadata.put("MinValueNumber", minimumValue);
            metadata.put("Representation", getBarStyleString());
            metadata.put("MarkerType", getMarkerStyleString());
            metadata.put("MinValueDescriptor", sMinDescription);
            metadata.put("MedianValueDescriptor", sMedianDescription);
            metadata.put("MaxValueDescriptor", sMaxDescription);
            metadata.put("Title", sTitle);
            metadata.put("Subtitle", sSubtitle);
            metadata.put("Footer", sFooter);
            metadata.put("Orientation", orientation == ScaleField.Orientation.HORIZONTAL ? "horizontal" : "vertical");

            this.scaleDescription = metadata;
            // Step 2: save its string representation
            this.setContentDescription(metadata.toString());
        } catch (Exception e) {
            // On any exception the previous description and content description stay in place.
            e.printStackTrace();
        }
    }

    private void updateDescriptionValue() {
        if (this.scaleDescription != null) {
            JSONObject metadata = this.scaleDescription;
            try {
                metadata.put("datapoint", this.currentValue == null ? -1 : this.currentValue);
                this.setContentDescription(metadata.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These strings end up in the JSON content description, so changing them changes what
     * consumers of that text receive. Unmatched styles give an empty string.
     */
    private String getBarStyleString() {
        String rep;
        switch (barStyle) {
            case BARE:
                rep = "bare";
                break;
            case LINE_BEGIN_END:
                rep = "line_begin_end";
                break;
            case LINE_BEGIN_MIDDLE_END:
                rep = "line_begin_middle_end";
                break;
            case LINE_GROUPS:
                rep = "line_group";
                break;
            case LINE_ALL:
                rep = "line_all";
                break;
            case BOXES:
                rep = "boxes";
                break;
            default:
                rep = "";
                break;
        }
        return rep;
    }

    /**
     * Values go into "MarkerType" of the content description; unmatched styles give an empty
     * string.
     */
    private String getMarkerStyleString() {
        String markerType;
        switch (markerStyle) {
            case CIRCLE:
                markerType = "marker_circle";
                break;
            case X:
                markerType = "marker_x";
                break;
            case BOLD_X:
                markerType = "marker_bold_x";
                break;
            case LINE:
                markerType = "marker_line";
                break;
            case TRIANGLE:
                markerType = "marker_triangle";
                break;
            default:
                markerType = "";
                break;
        }
        return markerType;
    }
}

// Small replacement of MPAndroidChart's BarChart, written for this app because no registry here serves the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * A View drawing bar data: one bar per entry, value labels, x-axis labels and a description.
 * Text sizes are in dp; viewport offsets and description positions are in pixels. The value range
 * comes from the left axis where set. Y-axis labels, lines and grid, the legend, touch, zoom,
 * highlighting and animation are not drawn or handled; their setters are accepted and ignored.
 */
public class BarChart extends View {
    private static final float PAD_DP = 3f;
    private static final float DEFAULT_OFFSET_DP = 8f;
    private static final int LINE_COLOR = Color.GRAY;

    private final boolean horizontal;
    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis();
    private final YAxis rightAxis = new YAxis();
    private final Legend chartLegend = new Legend();
    private Description chartDescription = new Description();
    private BarData barData;
    /** Left, top, right, bottom in pixels, or null for the default offsets. */
    private float[] viewPortOffsets;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final RectF bar = new RectF();
    private float density = 1f;
    private float catMin;
    private float catMax;
    private float valMin;
    private float valMax;

    public BarChart(Context context) {
        this(context, null, 0, false);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, false);
    }

    BarChart(Context context, AttributeSet attrs, int defStyle, boolean horizontal) {
        super(context, attrs, defStyle);
        this.horizontal = horizontal;
    }

    public void setData(BarData data) {
        barData = data;
        invalidate();
    }

    /** Null before the first setData and after clear(). */
    public BarData getBarData() {
        return barData;
    }

    public void clear() {
        barData = null;
        invalidate();
    }

    /**
     * Unlike MPAndroidChart, which uses custom offsets exactly as given, layoutContent still
     * widens the label side of these offsets when the x-axis labels need more room.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortOffsets = new float[]{left, top, right, bottom};
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return leftAxis;
    }

    public YAxis getAxisRight() {
        return rightAxis;
    }

    public Legend getLegend() {
        return chartLegend;
    }

    /** The object stays live: later changes to it show at the next draw. Null means none. */
    public void setDescription(Description description) {
        chartDescription = description;
    }

    public void setFitBars(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void animateX(int durationMillis) {
    }

    public void animateY(int durationMillis) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No data leaves a blank view here, while MPAndroidChart draws its no-data text, "No chart
        // data available." by default, in the middle.
        if (barData == null) {
            return;
        }
        density = getResources().getDisplayMetrics().density;
        float pad = PAD_DP * density;
        computeRanges();

        // The labels are measured first: the offset on their side grows when they would not fit.
        float[] positions = xAxis.isEnabled() ? labelPositions() : new float[0];
        String[] labels = new String[positions.length];
        textPaint.setTextSize(xAxis.getTextSize() * density);
        float labelWidth = 0f;
        for (int i = 0; i < positions.length; i++) {
            String label = xAxis.getValueFormatter().getAxisLabel(positions[i], xAxis);
            labels[i] = label != null ? label : "";
            labelWidth = Math.max(labelWidth, textPaint.measureText(labels[i]));
        }
        float labelHeight = textPaint.descent() - textPaint.ascent();
        // How far the labels and their gap reach from the axis, across it.
        float labelDepth = positions.length == 0 ? 0f : (horizontal ? labelWidth : labelHeight) + pad;
        boolean inside = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM_INSIDE;
        layoutContent(inside || labelDepth == 0f ? 0f : labelDepth + pad);
        if (content.width() <= 0f || content.height() <= 0f) {
            return;
        }

        drawGridLines(canvas, positions);
        drawBars(canvas);
        drawAxisLine(canvas);
        drawAxisLabels(canvas, positions, labels, inside, pad);
        drawValues(canvas, inside ? labelDepth : 0f, pad);
        drawDescription(canvas, pad);
    }

    private void computeRanges() {
        float xMin = Float.POSITIVE_INFINITY;
        float xMax = Float.NEGATIVE_INFINITY;
        float yMin = Float.POSITIVE_INFINITY;
        float yMax = Float.NEGATIVE_INFINITY;
        for (BarDataSet set : barData.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = xMax = yMin = yMax = 0f;
        }
        float half = barData.getBarWidth() / 2f;
        // Half a bar width is always added at each end, which MPAndroidChart does only after
        // setFitBars(true), a call ignored here: entries at 0 and 4 with width 0.85 give -0.425 to
        // 4.425.
        catMin = xAxis.isAxisMinimumSet() ? xAxis.getAxisMinimum() : xMin - half;
        catMax = xAxis.isAxisMaximumSet() ? xAxis.getAxisMaximum() : xMax + half;
        // Unset limits come from the data, stretched to take in 0, with no room above the top bar,
        // where MPAndroidChart adds 10% of the range above and below.
        valMin = leftAxis.isAxisMinimumSet() ? leftAxis.getAxisMinimum() : Math.min(0f, yMin);
        valMax = leftAxis.isAxisMaximumSet() ? leftAxis.getAxisMaximum() : yMax;
        if (!(catMax > catMin)) {
            catMax = catMin + 1f;
        }
        if (!(valMax > valMin)) {
            valMax = valMin + 1f;
        }
    }

    /**
     * Positions from the first multiple of the step at or above max(minimum, 0) up to the maximum.
     * The step is range / label count, at least the granularity, rounded up to 1, 2, 5 or 10 times
     * a power of ten and then to a multiple of the granularity: 0..20 with 3 labels and
     * granularity 5 gives 0, 10, 20.
     */
    private float[] labelPositions() {
        float granularity = xAxis.getGranularity();
        double step = Math.max((catMax - catMin) / Math.max(1, xAxis.getLabelCount()), granularity);
        if (!(step > 0) || Double.isInfinite(step)) {
            return new float[0];
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        double digit = step / magnitude;
        step = magnitude * (digit <= 1.0001 ? 1 : digit <= 2.0001 ? 2 : digit <= 5.0001 ? 5 : 10);
        if (granularity > 0) {
            step = Math.ceil(step / granularity - 1e-4) * granularity;
        }
        double first = Math.ceil(Math.max(catMin, 0f) / step - 1e-4) * step;
        int count = Math.max(0, (int) Math.floor((catMax - first) / step + 1e-4) + 1);
        float[] positions = new float[count];
        for (int i = 0; i < count; i++) {
            positions[i] = (float) (first + i * step);
        }
        return positions;
    }

    /** Sets the plot area from the offsets; the label side gets at least labelRoom pixels. */
    private void layoutContent(float labelRoom) {
        // Default offsets are 8 dp per side, where MPAndroidChart works them out from the axes and
        // legend, at least 15 dp each.
        float d = DEFAULT_OFFSET_DP * density;
        float[] o = viewPortOffsets != null ? viewPortOffsets : new float[]{d, d, d, d};
        float left = horizontal ? Math.max(o[0], labelRoom) : o[0];
        float bottom = horizontal ? o[3] : Math.max(o[3], labelRoom);
        content.set(left, o[1], getWidth() - o[2], getHeight() - bottom);
    }

    /** Pixel of category position x along the category direction (up for horizontal charts). */
    private float catPx(float x) {
        float f = (x - catMin) / (catMax - catMin);
        return horizontal ? content.bottom - f * content.height() : content.left + f * content.width();
    }

    /** Pixel of value y along the value direction (right for horizontal charts). */
    private float valPx(float y) {
        float f = (y - valMin) / (valMax - valMin);
        return horizontal ? content.left + f * content.width() : content.bottom - f * content.height();
    }

    /** The value bars grow from: 0, kept within the value range. */
    private float baseValue() {
        return Math.max(valMin, Math.min(0f, valMax));
    }

    private void drawGridLines(Canvas canvas, float[] positions) {
        if (!xAxis.isDrawGridLinesEnabled()) {
            return;
        }
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(density);
        for (float p : positions) {
            float c = catPx(p);
            if (horizontal) {
                canvas.drawLine(content.left, c, content.right, c, linePaint);
            } else {
                canvas.drawLine(c, content.top, c, content.bottom, linePaint);
            }
        }
    }

    private void drawBars(Canvas canvas) {
        float half = barData.getBarWidth() / 2f;
        float base = valPx(baseValue());
        canvas.save();
        canvas.clipRect(content);
        for (BarDataSet set : barData.getDataSets()) {
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float c1 = catPx(e.getX() - half);
                float c2 = catPx(e.getX() + half);
                float v = valPx(e.getY());
                if (horizontal) {
                    bar.set(base, c1, v, c2);
                } else {
                    bar.set(c1, v, c2, base);
                }
                bar.sort();
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, barPaint);
            }
        }
        canvas.restore();
    }

    private void drawAxisLine(Canvas canvas) {
        if (!xAxis.isEnabled() || !xAxis.isDrawAxisLineEnabled()) {
            return;
        }
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(density);
        if (horizontal) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        } else {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        }
    }

    private void drawAxisLabels(Canvas canvas, float[] positions, String[] labels, boolean inside, float pad) {
        textPaint.setTextSize(xAxis.getTextSize() * density);
        textPaint.setColor(xAxis.getTextColor());
        float ascent = textPaint.ascent();
        float descent = textPaint.descent();
        for (int i = 0; i < positions.length; i++) {
            float c = catPx(positions[i]);
            if (horizontal) {
                textPaint.setTextAlign(inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float x = inside ? content.left + pad : content.left - pad;
                canvas.drawText(labels[i], x, c - (ascent + descent) / 2f, textPaint);
            } else {
                // Centred on the position, but kept inside the view.
                float halfWidth = textPaint.measureText(labels[i]) / 2f;
                // Clamping is always on here, while MPAndroidChart keeps edge labels inside only
                // when avoid-first-last clipping is enabled.
                float x = Math.max(halfWidth, Math.min(getWidth() - halfWidth, c));
                float y = inside ? content.bottom - pad - descent : content.bottom + pad - ascent;
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(labels[i], x, y, textPaint);
            }
        }
    }

    /**
     * Value labels just beyond each bar's end, or just inside it when the plot has no room left.
     * They keep clear of a band of inside axis labels along the base edge.
     */
    private void drawValues(Canvas canvas, float band, float pad) {
        ValueFormatter formatter = barData.getValueFormatter();
        float base = baseValue();
        for (BarDataSet set : barData.getDataSets()) {
            // Values show however many entries there are, where MPAndroidChart draws none once the
            // entry count reaches its maximum visible count, 100 by default.
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            textPaint.setTextSize(set.getValueTextSize() * density);
            textPaint.setColor(set.getValueTextColor());
            float ascent = textPaint.ascent();
            float descent = textPaint.descent();
            for (BarEntry e : set.getEntries()) {
                String text = formatter.getFormattedValue(e.getY());
                if (text == null || e.getX() < catMin || e.getX() > catMax) {
                    continue;
                }
                float c = catPx(e.getX());
                float end = valPx(e.getY());
                boolean positive = e.getY() >= base;
                if (horizontal) {
                    float width = textPaint.measureText(text);
                    float x = positive ? Math.max(end, content.left + band) + pad : end - pad - width;
                    if (x + width > content.right) {
                        x = end - pad - width;
                    }
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(text, x, c - (ascent + descent) / 2f, textPaint);
                } else {
                    float y = positive ? Math.min(end, content.bottom - band) - pad - descent : end + pad - ascent;
                    if (y + ascent < content.top) {
                        y = end + pad - ascent;
                    }
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(text, c, y, textPaint);
                }
            }
        }
    }

    /** Right-aligned: x is the right end of the text, y its baseline. */
    private void drawDescription(Canvas canvas, float pad) {
        Description d = chartDescription;
        if (d == null || !d.isEnabled() || d.getText() == null || d.getText().isEmpty()) {
            return;
        }
        textPaint.setTextSize(d.getTextSize() * density);
        textPaint.setColor(d.getTextColor());
        textPaint.setTextAlign(Paint.Align.RIGHT);
        float x = d.isPositionSet() ? d.getPositionX() : content.right - pad;
        float y = d.isPositionSet() ? d.getPositionY() : content.bottom - pad - textPaint.descent();
        canvas.drawText(d.getText(), x, y, textPaint);
    }
}

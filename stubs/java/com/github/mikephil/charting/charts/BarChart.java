/*
 * Stand-in for MPAndroidChart's BarChart (a chart renderer, not served here): it keeps the data,
 * axes and formatters it is given and draws plain bars, one filled rectangle per entry, its height
 * scaled to the largest value. Only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final ComponentBase legend = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    /** The plain bars draw no description, so this changes nothing. */
    public void setDescription(String description) {
    }

    /** The plain bars do not zoom, so this changes nothing. */
    public void setPinchZoom(boolean enabled) {
    }

    /** The plain bars always fill their slots, so this changes nothing. */
    public void setFitBars(boolean enabled) {
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getEntries().isEmpty()) {
            return;
        }
        List<BarEntry> entries = data.getDataSet().getEntries();
        float max = 0;
        for (BarEntry entry : entries) {
            max = Math.max(max, entry.getY());
        }
        float slot = getWidth() / (float) entries.size();
        float barWidth = slot * data.getBarWidth();
        paint.setColor(data.getDataSet().getColor());
        for (int i = 0; i < entries.size(); i++) {
            float height = max > 0 ? getHeight() * entries.get(i).getY() / max : 0;
            float left = i * slot + (slot - barWidth) / 2;
            canvas.drawRect(left, getHeight() - height, left + barWidth, getHeight(), paint);
        }
    }
}

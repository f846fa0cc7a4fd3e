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

import chartaxis.ChartAxis;
import chartaxis.ChartComponent;
import chartaxis.ChartXAxis;
import chartdata.BarChartData;
import chartdata.BarPoint;

import java.util.List;

public class BarChart extends View {

    private final ChartXAxis xAxis = new ChartXAxis();
    private final ChartAxis axisLeft = new ChartAxis();
    private final ChartAxis axisRight = new ChartAxis();
    private final ChartComponent legend = new ChartComponent();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarChartData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChartXAxis getXAxis() {
        return xAxis;
    }

    public ChartAxis getAxisLeft() {
        return axisLeft;
    }

    public ChartAxis getAxisRight() {
        return axisRight;
    }

    public ChartComponent getLegend() {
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

    public void setData(BarChartData data) {
        this.data = data;
    }

    public BarChartData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getEntries().isEmpty()) {
            return;
        }
        List<BarPoint> entries = data.getDataSet().getEntries();
        float max = 0;
        for (BarPoint entry : entries) {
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

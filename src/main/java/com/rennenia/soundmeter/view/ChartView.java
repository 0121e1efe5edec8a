/*
 * Draws the sound level as a line over a time window that can be configured. addSample appends a
 * sample, drops samples older than three hours and calls rebuildPath. rebuildPath averages samples
 * in buckets from the newest backward and turns them into a Path, and onDraw only strokes that
 * path inside a clip rect. onSizeChanged sets the scale, gradient shader and clip rect; until it
 * has run, rebuildPath leaves the path empty. loadChartLength sets the window length and the
 * bucket size from the chart_length preference.
 */
package com.rennenia.soundmeter.view;

import chart.ChartSampleBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.rennenia.soundmeter.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ChartView extends View {
    private final Paint linePaint;
    private Path chartPath;
    private final float xRange = 200f;
    private float xScale;
    private float yScale;
    private int viewWidth;
    private int viewHeight;
    private float textSize;
    private float leftPadding;
    private float bottomPadding;
    private int[] gradientColors;
    private Rect clipRect;

    /**
     * The default window is 30 seconds with a bucket size of 1, so every sample is plotted.
     */
    private long durationMillis = 30 * 1000;
    private int bucketSize = 1;
    private LinkedList<Object> buffer = new LinkedList<Object>();
    private ArrayList<ChartSampleBase> samples = new ArrayList<ChartSampleBase>();

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // Keeps room on the left for the level labels; GridBackgroundView uses the same formula,
        // so the line matches its grid.
        leftPadding = 2 * textSize + 15;
        bottomPadding = textSize / 2;
    }

    private void removeOldSamples() {
        long now = System.currentTimeMillis();
        // Three hours is 10,800,000 ms, the longest window that GridBackgroundView has labels for.
        long threeHoursAgo = now - 3 * 3600 * 1000;
        Iterator<ChartSampleBase> i = samples.iterator();
        while(i.hasNext()) {
            ChartSampleBase s = i.next();
            if(s.getTimestamp() < threeHoursAgo) {
                i.remove();
            }
        }
    }

    public void clearSamples() {
        samples.clear();
    }

    // Precalculates the chart path from the current samples
    public void rebuildPath() {
        Path path = new Path();
        // At least one full bucket and a laid-out width are needed; otherwise the new path stays
        // empty and replaces the old one.
        if(this.samples.size() >= this.bucketSize && viewWidth > 0) {
            boolean initial = true;
            long sampleCount = this.samples.size();
            // Trailing samples that do not fill a bucket are skipped: 65 samples with a bucket of
            // 2 give 64, so the newest plotted sample is at index 63.
            sampleCount = sampleCount - sampleCount % this.bucketSize;
            long endTime = this.samples.get((int)sampleCount - 1).getTimestamp();
            long startTime = endTime - this.durationMillis;
            float nodeWidth = viewWidth - leftPadding;
            float avgY = 0;
            // Walks backward one bucket at a time and stops after the first bucket older than
            // startTime; that point falls left of leftPadding, where the clip rect hides it.
            for(int i = (int)sampleCount - 1; i >= this.bucketSize - 1 && endTime >= startTime; i -= this.bucketSize) {
                float v = 0f;
                if(i + 1 - this.bucketSize < 0 ) continue;
                for(int j = i; j > i - this.bucketSize; j--) {
                    ChartSampleBase chartSample = this.samples.get(j);
                    v += chartSample.getLevel();
                }
                avgY = v / this.bucketSize;

                // Level 0 sits textSize above the bottom and each level unit is yScale pixels;
                // with h 400, bottomPadding 16 and textSize 32, yScale is 3.52, so level 50 lands
                // at y 192.
                double y = (viewHeight - avgY*yScale - textSize);
                endTime = this.samples.get(i).getTimestamp();
                if(initial) {
                    // The newest bucket ends exactly at endTime, so the x formula would also give
                    // viewWidth for it.
                    path.moveTo(viewWidth, (float)y);
                    initial = false;
                } else {
                    // A time 15,000 ms before the end of a 30,000 ms window, with nodeWidth 1000,
                    // gives x equal to leftPadding plus 500.
                    double x = leftPadding + (float)(nodeWidth * ((double)(endTime - startTime) / this.durationMillis));
                    path.lineTo((float) x, (float) y);
                }
            }
        }

        chartPath = path;
        // postInvalidate works from any thread, so samples may be added from outside the UI
        // thread.
        postInvalidate();
    }

    public void setSamples(ArrayList<ChartSampleBase> samples) {
        // The list is stored by reference, so later addSample calls append to the caller's list.
        this.samples = samples;
    }

    public void loadChartLength(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String val = prefs.getString("chart_length", "30000");
        // A value such as "600000" gives a 10-minute window and a bucket of 20, so each point
        // averages 20 samples; a non-numeric string throws NumberFormatException.
        this.durationMillis = Integer.parseInt(val);
        this.bucketSize = (int)(this.durationMillis / (30 * 1000));
        Log.d("CHART CONFIG", "LEN: " + this.durationMillis/1000 + "[sec], bucket: " + this.bucketSize);
    }

    public void addSample(float v, float dtms) {
        long timestamp;
        // Timestamps are synthetic: the first uses the wall clock, and each later one adds
        // dtms milliseconds to the previous one.
        if(samples.isEmpty()) {
            timestamp = System.currentTimeMillis();
        }else{
            timestamp = samples.get(samples.size() - 1).getTimestamp() + (long)dtms;
        }
        // The level is cut to an int before it is stored.
        samples.add(new ChartSampleBase(timestamp, (int)v));
        removeOldSamples();
        this.rebuildPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(chartPath == null) return;
        // Anything left of leftPadding is hidden so the line never overlaps the axis labels.
        canvas.clipRect(clipRect);
        canvas.drawPath(chartPath, linePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        xScale = (w - leftPadding) / xRange;
        // Maps levels 0 to 100 onto the height that is left after bottomPadding and textSize.
        yScale = (h - bottomPadding - textSize) / 100f;
        gradientColors = new int[3];
        gradientColors[0] = ContextCompat.getColor(this.getContext(), R.color.level_1);
        gradientColors[1] = ContextCompat.getColor(this.getContext(), R.color.level_2);
        gradientColors[2] = ContextCompat.getColor(this.getContext(), R.color.level_3);
        // The gradient runs vertically over the full height, so the line color depends only on how
        // high the level is drawn.
        Shader shader = new LinearGradient(0f, 0f, 0f, h, gradientColors, new float[] { 0.32f, 0.5f, 0.95f }, Shader.TileMode.CLAMP);
        linePaint.setShader(shader);

        viewHeight = h;
        viewWidth = w;
        clipRect = new Rect((int)leftPadding, 0, w, h);
        try {
        	// Any exception from rebuildPath during a resize is swallowed here.
        	this.rebuildPath();
        } catch (Exception e) {}
    }
}

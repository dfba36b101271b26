/*
 * Reduces each array passed to appendWaveform to one peak value, stores it twice in samples, and
 * scales the two new samples by half the measured height into pixel heights. Those heights are
 * appended to amplitudes, whose tail is then smoothed. onDraw reads only amplitudes and fits the
 * newest of them into two-pixel columns, each drawn as a bar centred on the vertical midpoint.
 * Data appended before layout scales to zero height.
 */
package app.priridor.caremother.utils.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.priridor.caremother.android.R;

import collections.BoundedList;

/**
 * Draws a scrolling bar graph of the peak amplitudes passed to {@link #appendWaveform(float[])}.
 */
public class BeatsVisualizer extends View {

    private BoundedList<Integer> amplitudes = new BoundedList<>(300);
    /**
     * Each peak is stored twice, so one input array yields two drawn columns.
     */
    private BoundedList<Double> samples = new BoundedList<>(300);
    private Paint waveformPaint = new Paint();
    private Paint indicatorPaint;
    private Paint playedPaint;
    private Paint unplayedPaint;

    public BeatsVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Turns the two newest samples into bar heights. appendWaveform always adds two samples first,
     * so samplesSize - 2 is never negative on that path. In a 200 px tall view halfHeight is 100,
     * and a peak of 0.5 becomes a 50 px bar.
     */
    private void addScaledSamples() {
        // Scale the two newest samples to half the view height
        int halfHeight = (getMeasuredHeight() / 2);
        int samplesSize = samples.size();
        double mag;
        for (int i = 2; i > 0; i--) {
            mag = samples.get(samplesSize - i) * halfHeight;
            amplitudes.add((int) mag);
        }
        smoothAmplitudes();
    }


    /**
     * Any exception from the lookup, such as an index past the end, yields a zero-height bar.
     */
    private int getAmplitude(int i, int height) {
        try {
            return amplitudes.get(i);
        } catch (Exception exc) {
            return 0;
        }
    }


    /**
     * Returns 0 for arrays shorter than two entries. For {0.9, -0.3, 0.1, 0.2, 0.0, -0.6} indices
     * 1 and 5 are read, giving 0.6.
     */
    private double peakAmplitude(float[] audioData) {
        double posMax = 0;
        float amp;
        int dataLength = audioData.length;
        // Only every fourth value, starting at index 1, is inspected
        for (int i = 1; i < dataLength; i += 4) {
            amp = Math.abs(audioData[i]);
            if (amp > posMax) {
                posMax = amp;
            }
        }

        return posMax;
    }


    /**
     * Works in place, so each three-point mean reads the already smoothed left neighbour. With
     * more than five entries only the last four change, with three to five entries the whole list
     * is rewritten, and with two or fewer nothing changes. Each third is truncated on its own, so
     * three values of 10 average to 9.
     */
    private void smoothAmplitudes() {
        Integer smoothed;
        int j, sz;
        sz = amplitudes.size();
        if (sz - 5 > 0) {
            for (j = sz - 4; j < sz - 1; j++) {
                smoothed = amplitudes.get(j - 1) / 3 + amplitudes.get(j) / 3 + amplitudes.get(j + 1) / 3;
                amplitudes.set(j, smoothed);
            }
            smoothed = amplitudes.get(sz - 2) / 2 + amplitudes.get(sz - 1) / 2;
            amplitudes.set(sz - 1, smoothed);
        } else if (sz > 2) {
            smoothed = (int) (amplitudes.get(0) / 2.0 + amplitudes.get(1) / 2.0);
            amplitudes.set(0, smoothed);
            for (j = 1; j < sz - 1; j++) {
                smoothed = amplitudes.get(j - 1) / 3 + amplitudes.get(j) / 3 + amplitudes.get(j + 1) / 3;
                amplitudes.set(j, smoothed);
            }
            smoothed = amplitudes.get(sz - 2) / 2 + amplitudes.get(sz - 1) / 2;
            amplitudes.set(sz - 1, smoothed);
        }
    }


    /**
     * Column i covers x = 2i and 2i - 1, so column 0 paints x = 0 and x = -1.
     */
    protected void drawBar(Canvas c, int i, int visH1, int visH2, Paint paint) {
        int x = i * 2;
        c.drawLine(x, visH1, x, visH2, paint);
        x--;
        c.drawLine(x, visH1, x, visH2, paint);
    }

    void initPaints() {
        waveformPaint.setStrokeWidth(1f);
        waveformPaint.setAntiAlias(true);
        waveformPaint.setColor(getResources().getColor(R.color.waveform_selected));

        playedPaint = new Paint();
        playedPaint.setStrokeWidth(1f);
        playedPaint.setAntiAlias(false);
        playedPaint.setColor(getResources().getColor(R.color.waveform_selected));

        unplayedPaint = new Paint();
        unplayedPaint.setAntiAlias(false);
        unplayedPaint.setColor(getResources().getColor(R.color.waveform_unselected_bkgnd_overlay));

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(false);
        indicatorPaint.setColor(getResources().getColor(R.color.playback_indicator));
    }

    public boolean appendWaveform(float[] amplitudeData) {
        double amplitude = peakAmplitude(amplitudeData);
        samples.add(amplitude);
        samples.add(amplitude);
        addScaledSamples();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (amplitudes != null) {
            int firstColumn;
            int columnsWithData;
            // In a 400 px wide view with 300 amplitudes, columns is 200 and firstColumn is 100, so
            // the newest 200 heights are drawn with the oldest at the left.
            int columns = getMeasuredWidth() / 2;
            int height = getMeasuredHeight();
            // Show only the newest amplitudes that fit into the view
            if (columns < amplitudes.size()) {
                firstColumn = amplitudes.size() - columns;
            } else {
                firstColumn = 0;
            }
            columnsWithData = amplitudes.size() - firstColumn;
            int midY = height / 2;

            int i;
            if (columnsWithData > columns) {
                columnsWithData = columns;
            }

            for (i = 0; i < columnsWithData; i++) {
                drawBar(canvas, i, 0, height, unplayedPaint);

                int position = firstColumn + i;

                int amplitude = getAmplitude(position, midY);

                // The +1 keeps a zero amplitude visible as a one-pixel line over the background
                // bar drawn just before it.
                drawBar(canvas, i, midY - amplitude, midY + 1 + amplitude, playedPaint);
            }

            for (i = columnsWithData; i < columns; i++) {
                drawBar(canvas, i, 0, height, unplayedPaint);
            }


        }

        // Requesting another draw from inside onDraw keeps the view redrawing continuously, which
        // is how newly appended data reaches the screen.
        invalidate();
    }
}

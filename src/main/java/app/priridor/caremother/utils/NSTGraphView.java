/*
 * Draws a scrolling chart of the integer series from a TestResult on a grid whose rows are
 * labelled in steps of 10 from 50, with a shaded band, marker icons below the plot and afm icons
 * inside it. onMeasure sizes a row at 10 mm and picks stroke and text sizes by screen density.
 * Every onDraw then recomputes the layout, paints the grid, draws the curve and icons, and, while
 * the user is dragging, a resume button, then calls invalidate so frames keep coming. drawCurve
 * settles scrollIndex each frame, either following the newest values or taking the scrollTarget
 * set by touch drags, and the grid, markers and afm icons all read that shared position. Only the
 * grid is drawn until setTest supplies a data source.
 */
package app.priridor.caremother.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import app.priridor.caremother.android.R;
import model.TestResult;

/**
 * Registers itself as its own touch listener in initPaints, so drags on the view drive the scroll
 * state.
 */
public class NSTGraphView extends View implements View.OnTouchListener {
    private Paint axisPaint, gridPaint, minorGridPaint, majorGridPaint, curvePaint, bgPaint, textPaint, labelPaint, markerPaint;
    private Paint zoneGreenPaint, zoneLightPaint, zoneRedPaint, zoneGrayPaint;
    private int viewWidth, viewHeight;
    /**
     * How many columns lie between labelled major lines; exactly 1 also sets valueScale to 6
     * instead of 2. Must not be 0, since drawGrid uses it as a modulus and divisor.
     */
    public int gridPreMin = 3;
    /**
     * Pixel geometry recomputed by computeLayout at the start of every draw; rowHeight and tick
     * are first set in onMeasure and may be shrunk to fit.
     */
    private float xStep, rowHeight, halfRow, labelWidth,
        tick, leftX, bottomY, topY, colWidth, rowUnit,
        valueScale, plotWidth, plotTop,
        rowCount, rightPad;
    float gap = 0, gapY = 0;
    /**
     * 10 mm in pixels and a tenth of that, copied into rowHeight and tick on every measure.
     */
    private float baseRowHeight, baseTick;
    float fontStep;

    float strokeWidth = 3,
        axisStroke = 2.5f, gridStroke = 1.5f,
        curveStroke = 3;
    float textSize = 25;

    /**
     * Base64 image data decoded once in the constructor into iconBitmap, which drawMarkers places
     * at each marker.
     */
    String iconBase64 = "iVBORw0KGgoAAAANSUhEUgAAAAoAAAAQCAYAAAAvf+5AAAAC13pUWHRSYXcgcHJvZmlsZSB0eXBlIGV4aWYAAHja7ZZNkhshDIX3nCJHQBJC4jh0A1W5QY6fB409tmcyVflZZDFQbmhZSPA+wA79x/cRvqGQphySmueSc0RJJRWu6Hi8ytVSTOt5lbpberaH2/eRYRK0cr3mvv0r7Po2wNK2H8/2YOeO4zvQLfIOKDMzo7P9fAcSvuy030O5zTg9LGd/xm2JdjWv78kgRlPEEw7chSTi6TOLYAZSpK624h2J0bPVz3gmsY+1CzftXsW79160i3Xb5VmKEPN2yC8abTvpx9othV6o3TI/fTEkpvhYHrUbzcfo1+pqylAqh72o21JWD44HpJQ1LKMaPoq+rVpQHUs8QayB5oF6BirEUHtQokaVBvXVnnRiiok7G1rmk2XZXIwLnwtGmpUGG/C0IA4eJ6gJzHyfC628ZeU7yZG5ETyZEIww4l0NHxn/pN4DjTG3LlH0S6e6APPc05jGJDef8AICGltTXfquGh72TXwAO5npktmxwBqPK8Sh9La3ZHEW+GlMYUMmazsAJEJuxWRIQCBmEqVM0ZiNCDo6+FTMnCXxAQKkyo3CABuRDDjOMzfGGC1fVr7MuFoAQnFEDGhwgAArJdxBOGuOPVRVNAVVzWrqWrRmySlrztnyvKOqiSVTy2bmVqy6eHL17ObuxWvhIrjCtORioXgppVYkrQhdMbrCo9aDDznSoUc+7PCjHPXE9jnTqWc+7fSznLVxk4bj33Kz0LyVVjt1bKWeuvbcrXsvvQ7stSEjDR152PBRRr1To31sn6jRC7nPqdGmNoml5Wdv1GA2u4WgeZ3oZAZinAjEbRLAhubJLDqlxJPcZBYLLi1RBjXSCafRJAaCqRProDu7N3Kfcguafosb/4pcmOj+Bbkw0W1y77l9QK3V9YsiC9A8hVPTKAMXGxy6V/Y6f5P+uA1/G+Ar0Fegr0Bfgf6LQAM3Jv5fh59uZ9VF+ovbCAAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAN1wAADdcBQiibeAAAAAd0SU1FB+MBFws4Lxyx61kAAACISURBVCjPjdCxCQJRDAbgDz08BA9s5Dqxl3MBZ3ACwTFcwg0sRUstdBOxcRQLOZsTLB7mBf4m+QgkMJdRfezQ4vkP9rocsYggjHBDHUGY4owygrDEPgfCBtsUPnRX/+aNVbTx2z+hiSBUuGISQZjhgrJIDB9YY4AxhqhT8IV7znvk/jEbtin4AazNE2ne6Ek4AAAAAElFTkSuQmCC";
    byte[] iconBytes;
    Bitmap iconBitmap,

        afmBitmap;

    public TestResult dataSource;
    private Canvas canvas;
    private Bitmap cachedBitmap;
    /**
     * scrollIndex is the first data index drawn, scrollStep the samples per grid column,
     * visibleCount the samples the width is taken to hold, and scrollTarget the drag position used
     * while scrolling is true.
     */
    private int scrollIndex, scrollStep,
        scrollTarget,
        scrollStart,
        yRange,
        visibleCount,
        columnCount;
    /**
     * resumeCenterX/Y keep the button centre from the last frame that drew it, and onTouch tests
     * against them even after the button is gone.
     */
    private float touchDownX, resumeCenterX, resumeCenterY;
    private boolean scrolling;

    /**
     * Decodes both icons once; paints are built here with the default sizes and rebuilt in
     * onMeasure. yRange 40 is the value mapped onto bottomY.
     */
    public NSTGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconBytes = Base64.decode(iconBase64, Base64.DEFAULT);
        iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        afmBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_afm);
        scrollIndex = 0;
        scrolling = false;
        scrollTarget = 0;
        yRange = 40;
        initPaints();
    }

    private void drawAfmMarks() {
        ArrayList<Integer> afmMarks = dataSource.getAutoMovements();
        if (afmMarks != null && afmMarks.size() > 0) {
            // Same horizontal step as xStep, so the icon's left edge for index mark lands one step
            // left of the curve point for that index; only marks after scrollIndex are drawn.
            float step = tick / valueScale;
            for (int i = 0; i < afmMarks.size(); i++) {
                int mark = afmMarks.get(i);
                if (mark > 0 && mark > scrollIndex) {
                    float sx = leftX + (mark - scrollIndex) * step;
                    // The icon's top sits one row above the bottom axis, so it is drawn inside the
                    // plot.
                    float sy = bottomY - rowHeight;
                    canvas.drawBitmap(afmBitmap, sx, sy, null);
                }
            }
        }
    }

    private void drawResumeButton() {
        // Centre for the hit test in onTouch, 0.9 rows right of the bounds' left edge and 0.9 rows
        // above bottomY, matching the hit radius used there.
        resumeCenterX = (float) (leftX + tick + rowHeight * 0.9);
        resumeCenterY = (float) (bottomY - rowHeight * 0.9);
        Drawable resume = getResources().getDrawable(R.drawable.ic_fab_resume);
        resume.setBounds((int) (leftX + tick), (int) (bottomY - rowHeight * 1.8), (int) (leftX + tick + rowHeight * 1.8), (int) (bottomY - tick));
        resume.draw(canvas);
    }

    private void drawBackground() {
        // Runs before drawCurve in onDraw, so drawGrid labels columns with the scrollIndex left by
        // the previous frame.
        canvas.drawPaint(bgPaint);
        drawGrid(canvas);
        drawScale(canvas);
    }

    private void drawMarkers() {
        ArrayList<Integer> markers = dataSource.getMarkers();
        if (markers != null && markers.size() > 0) {
            float step = (tick / valueScale);
            for (int i = 0; i < markers.size(); i++) {
                int mark = markers.get(i);
                if (mark > 0 && mark > scrollIndex) {
                    float sx = leftX + (mark - scrollIndex) * step;
                    // Marker icons hang below the bottom axis, one tick under bottomY.
                    float sy = bottomY + tick;
                    canvas.drawBitmap(iconBitmap,
                        sx,
                        sy,
                        null);
                }
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        String sLabel;
        // Vertical grid lines with minute labels
        canvas.drawLine(leftX + colWidth / 2, topY, leftX + colWidth / 2,
            bottomY, minorGridPaint);
        // colWidth equals rowHeight, which is ten xSteps, so each column spans 10 * valueScale
        // samples, the same count as scrollStep.
        for (int i = 1; i <= columnCount; i++) {
            canvas.drawLine(leftX + colWidth * i, topY, leftX + colWidth * i,

                bottomY, gridPaint);
            canvas.drawLine(leftX + colWidth * i
                    + colWidth / 2,

                topY, leftX + colWidth * i
                    + colWidth / 2,
                bottomY, minorGridPaint);


            // Column number counted from the first sample, e.g. scrollIndex 40 with scrollStep 20
            // gives 3 for i = 1; with gridPreMin 3 that column gets label " 1" and a major line.
            int scale = scrollIndex / scrollStep + i;
            if (scale % gridPreMin == 0) {
                sLabel = String.format(Locale.ENGLISH, "%2d", scale / gridPreMin);

                // Shifts the label left by half the width of a two-digit string, matching the %2d
                // padding, so it sits over the line.
                float dx = textPaint.measureText("00") / 2;
                // Labels go one tick above topY, in the strip above the plot.
                canvas.drawText(sLabel,
                    leftX + colWidth * i - dx,
                    rowHeight - tick, textPaint);
                canvas.drawLine(leftX + colWidth * i,

                    topY, leftX + colWidth * i,

                    bottomY, majorGridPaint);
            }
        }
    }

    private void drawScale(Canvas canvas) {
        String sLabel;
        // Top and bottom horizontal axes
        canvas.drawLine(leftX, bottomY, viewWidth - rightPad, bottomY, axisPaint);

        canvas.drawLine(leftX, topY, viewWidth - rightPad, topY, axisPaint);

        RectF zoneRect = new RectF();
        // Band from 12 rowUnits (110 / 10 is 11 by integer division, plus one) down to 8 rowUnits
        // above bottomY; with 10 value units per rowUnit from 40, it shades values 120 to 160.
        int recommendedMax = 110;
        zoneRect.set(
            leftX,

            bottomY - rowUnit - recommendedMax / 10 * rowUnit,
            leftX + plotWidth, bottomY - rowUnit * 8);
        canvas.drawRect(zoneRect, zoneGreenPaint);

        // Horizontal grid lines with value labels
        for (int i = 1; i <= rowCount; i++) {
            // Line i sits i rowUnits above bottomY; even lines are darker and labelled 50 + (i -
            // 1) * 10, e.g. i = 2 gives 60, which is where yForValue puts 60. rowCount half-rows
            // reach from bottomY up to topY.
            if (i % 2 == 0) {
                canvas.drawLine(leftX, bottomY - rowUnit * i, leftX + plotWidth,
                    bottomY - rowUnit * i,
                    gridPaint);
                sLabel = 50 + (i - 1) * 10 + "";
                canvas.drawText(sLabel,
                    tick * 2,

                    bottomY - (rowUnit * i - tick),
                    textPaint);
            } else {
                canvas.drawLine(leftX, bottomY - rowUnit * i, leftX + plotWidth,
                    bottomY - rowUnit * i,
                    minorGridPaint);
            }
            // An extra light line halfway between line i - 1 and line i.
            canvas.drawLine(leftX,

                bottomY - rowUnit * i + rowUnit / 2, leftX + plotWidth,
                bottomY - rowUnit * i + rowUnit / 2, minorGridPaint);
        }
    }

    private float xForIndex(int index) {
        // One xStep per sample, with index scrollIndex one step right of leftX; e.g. xStep 5 puts
        // index scrollIndex + 10 at leftX + 55.
        return leftX + xStep + xStep * (index - scrollIndex);
    }

    private float yForValue(int value) {
        // Two value units per tick measured from yRange, e.g. 60 becomes 10 ticks (two rowUnits)
        // above bottomY; values below 40 fall under the axis.
        float v = (value - yRange) / 2.0f;
        return bottomY - v * tick;
    }

    private void initPaints() {
        // Reads the size fields set by updateDensity, so it must run after it for the density
        // sizes to apply.
        axisPaint = new Paint();
        axisPaint.setStrokeWidth(strokeWidth);
        axisPaint.setColor(Color.BLACK);

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(Color.GRAY);

        majorGridPaint = new Paint();
        majorGridPaint.setStrokeWidth(2);
        majorGridPaint.setColor(Color.GRAY);

        minorGridPaint = new Paint();

        minorGridPaint.setStrokeWidth(gridStroke);
        minorGridPaint.setColor(Color.LTGRAY);

        bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);

        zoneGreenPaint = new Paint();
        zoneGreenPaint.setStrokeWidth(1);
        zoneGreenPaint.setColor(Color.argb(40, 100, 200, 0));

        zoneLightPaint = new Paint();
        zoneLightPaint.setStrokeWidth(1);
        zoneLightPaint.setColor(Color.argb(40, 40, 230, 0));

        zoneRedPaint = new Paint();
        zoneRedPaint.setStrokeWidth(1);
        zoneRedPaint.setColor(Color.argb(40, 250, 30, 0));

        zoneGrayPaint = new Paint();
        zoneGrayPaint.setStrokeWidth(1);
        zoneGrayPaint.setColor(Color.argb(100, 169, 169, 169));

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);

        curvePaint = new Paint();
        curvePaint.setColor(Color.BLUE);
        curvePaint.setStrokeWidth(curveStroke);
        curvePaint.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint();
        labelPaint.setTextSize(40);
        labelPaint.setColor(Color.BLACK);

        markerPaint = new Paint();
        markerPaint.setTextSize(textSize);
        markerPaint.setStrokeWidth(2);

        markerPaint.setColor(Color.parseColor("#ff0000"));

        // Runs again each time paints are rebuilt; setting the same listener again only replaces
        // it with itself.
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float ex = event.getX();
        float ey = event.getY();
        // Distance from the touch to the resume button centre, compared against 0.9 rows, the
        // button's half-size.
        float distance = (float) Math.sqrt(Math.pow(ex - resumeCenterX, 2) + Math.pow(ey - resumeCenterY, 2));
        // A touch on the resume button returns to following the newest data
        if (distance < rowHeight * 0.9) {
            // Clearing scrolling makes the next drawCurve jump back to the newest data and stops
            // the button being drawn.
            scrolling = false;
            return true;
        }

        // With fewer samples than fit on screen there is nothing to scroll, but the touch is still
        // consumed.
        if (dataSource == null
            || dataSource.getBpmEntries() == null
            || dataSource.getBpmEntries().size() < visibleCount) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
        }
        return true;
    }

    private void onTouchUp() {

    }

    private void onTouchMove(float x) {
        if (dataSource == null || dataSource.getBpmEntries() == null || dataSource.getBpmEntries().size() <= 0) {
            return;
        }
        // Dragging left by one pixel moves one sample later; the target is clamped, then rounded
        // up to the next multiple of scrollStep, e.g. 45 becomes 60 and 40 also becomes 60 with
        // step 20.
        scrollTarget = (int) (scrollStart + (touchDownX - x));
        scrollTarget = clampScroll(scrollTarget);

        if (scrollTarget != 0) {
            scrollTarget = scrollTarget + scrollStep - scrollTarget % scrollStep;
        }
        Log.i("Touch move", "" + scrollTarget);
    }

    private void onTouchDown(float x) {
        // Setting scrolling makes drawCurve use scrollTarget and onDraw show the resume button;
        // copying scrollIndex keeps the view still until the first move.
        scrolling = true;
        touchDownX = x;
        scrollStart = scrollIndex;
        scrollTarget = scrollIndex;
        Log.i("Touch start", "" + scrollStart);
    }

    private int clampScroll(int target) {

        // Keeps the target within 0 to size - visibleCount, or at 0 when all samples fit; needs
        // dataSource and its list to be non-null.
        if (target < 0) {
            target = 0;
        } else if (target > dataSource.getBpmEntries().size() - visibleCount) {
            if (dataSource.getBpmEntries().size() > visibleCount) {
                target = dataSource.getBpmEntries().size() - visibleCount;
            } else {
                target = 0;
            }
        }
        return target;
    }

    void fitRowHeight() {

        // Used when fewer than ten 10 mm rows fit: 11.5 rows are squeezed into the height, e.g.
        // 800 px gives rows of about 69.6 px and ticks of about 7 px.
        rowHeight = viewHeight / 11.5f;
        tick = rowHeight / 10;


    }

    protected void drawCurve() {
        // Returns before touching scrollIndex, so with no data the previous position stays for the
        // grid and icons.
        if (dataSource.getBpmEntries() == null || dataSource.getBpmEntries().size() <= 0) {
            return;
        }
        // Reset each frame, so when all samples fit, drawing starts at index 0.
        scrollIndex = 0;
        // If the data fits on screen again, scrolling is dropped.
        if (scrolling && dataSource.getBpmEntries().size() <= visibleCount) {
            scrolling = false;
        }
        if (!scrolling) {
            // Following mode shows the tail: e.g. 300 samples, visibleCount 160 and step 20 give
            // 140, rounded up to 160.
            if (dataSource.getBpmEntries().size() - visibleCount > 0) {
                scrollIndex = dataSource.getBpmEntries().size() - visibleCount;
                if (scrollIndex > 0) {
                    scrollIndex = scrollIndex + scrollStep - scrollIndex % scrollStep;
                }
            } else {
                scrolling = false;
            }
        } else {
            scrollIndex = scrollTarget;
        }

        int lastValue = 0;
        float lastX = 0, lastY = 0;
        // Each sample's value and position are kept so the next sample can be joined to it.
        for (int i = scrollIndex; i < dataSource.getBpmEntries().size(); i++) {
            int value = dataSource.getBpmEntries().get(i);
            float x = xForIndex(i);
            float y = yForValue(value);
            // Skip gaps, out-of-range values and sudden jumps
            if (i >= 1) {
                // A segment needs both ends non-zero, both at most 210 and no more than 35 apart;
                // zero acts as a gap, and a failed check drops only that one segment.
                if (lastValue != 0 && value != 0) {
                    if (lastValue <= 210 && value <= 210) {
                        if (Math.abs(lastValue - value) <= 35) {
                            canvas.drawLine(lastX, lastY, x, y, curvePaint);
                        }
                    }
                }
            }

            lastValue = value;
            lastX = x;
            lastY = y;
        }
    }

    public int getGridPreMin() {
        return gridPreMin;
    }

    void computeLayout() {

        // Reads the current size every frame, so layout follows size changes without a separate
        // callback.
        viewHeight = getHeight();

        viewWidth = getWidth();

        // rowHeight here is the 10 mm value from onMeasure unless an earlier frame already shrank
        // it; 0 rows fitting leaves it unchanged.
        int rowsThatFit = (int) (viewHeight / rowHeight);
        if (rowsThatFit != 0) {
            if (rowsThatFit < 10) {
                fitRowHeight();
            }
        }

        labelWidth = textPaint.measureText("0000");

        // The plot spans from one row below the top to half a row above the bottom, leaving the
        // upper row for column labels.
        topY = rowHeight;
        halfRow = topY / 2;
        rightPad = tick * 2;

        // gridPreMin 1 gives 6 samples per tick, any other value gives 2.
        valueScale = (gridPreMin == 1) ? 6 : 2;

        leftX = labelWidth;

        bottomY = viewHeight - halfRow;

        plotTop = bottomY - rowHeight;

        plotWidth = viewWidth - labelWidth - rightPad;

        colWidth = rowHeight;
        // Whole columns that fit between the labels and the right padding.
        columnCount = (int) ((viewWidth - labelWidth - rightPad) / rowHeight);

        rowUnit = rowHeight / 2;

        rowCount = (bottomY - rowHeight) / rowHeight * 2;


        scrollStep = (int) valueScale * 10;
        // Samples per column times columns, less two ticks' worth of pixels, e.g. 9 columns, step
        // 20 and tick 10 give 160.
        visibleCount = (int) (columnCount * scrollStep - (tick * 2));
        xStep = tick / valueScale;
        fontStep = (tick / (valueScale * 14));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stored in a field because the drawing helpers read this.canvas rather than a parameter.
        this.canvas = canvas;
        computeLayout();
        drawBackground();
        if (dataSource != null) {
            drawCurve();
            drawMarkers();
            drawAfmMarks();
            // Called once for every frame that has a data source, after the curve and icons.
            dataSource.onGraphDrawn();
            if (scrolling) {
                drawResumeButton();
            }
        }
        // Requests the next frame straight away, so the view redraws continuously and picks up new
        // samples without being told.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = getHeight();

        viewWidth = getWidth();


        // 10 mm converted to pixels for the current display; resetting rowHeight and tick here
        // undoes any shrink made by fitRowHeight.
        baseRowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, getResources().getDisplayMetrics());
        baseTick = baseRowHeight / 10;
        rowHeight = baseRowHeight;
        tick = baseTick;


        updateDensity();


        // Rebuilds paints so the sizes chosen by updateDensity take effect.
        initPaints();
    }

    void updateDensity() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        // Buckets by densityDpi into low, medium and high; anything denser gets the same sizes as
        // the field defaults.
        if (density <= DisplayMetrics.DENSITY_LOW) {

            strokeWidth = 1;
            axisStroke = 0.5f;
            gridStroke = 0.2f;
            curveStroke = 1;
            textSize = 5;




        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {

            strokeWidth = 2;
            axisStroke = 1.5f;
            gridStroke = 1.0f;
            curveStroke = 2;
            textSize = 15;



        } else if (density <= DisplayMetrics.DENSITY_HIGH) {

            strokeWidth = 2;
            axisStroke = 1.5f;
            gridStroke = 1.0f;
            curveStroke = 2;
            textSize = 18;



        } else {


            strokeWidth = 3;
            axisStroke = 2.5f;
            gridStroke = 1.5f;
            curveStroke = 3;
            textSize = 25;
        }
    }

    public void toggleGridPreMin() {
        // Switches between 1 and 3, and any other value becomes 1; the new value takes effect when
        // computeLayout runs on the next frame.
        gridPreMin = gridPreMin == 1 ? 3 : 1;
        cachedBitmap = null;
    }

    /**
     * Accepts any value; only 1 changes valueScale, and 0 would make drawGrid divide by zero.
     */
    public void setGridPreMin(int gridPreMin) {
        cachedBitmap = null;
        this.gridPreMin = gridPreMin;
    }

    public void setTest(TestResult test) {
        // The view keeps this reference and reads its lists on every frame.
        dataSource = test;
    }

}

/*
 * Renders NSTGraphView into a bitmap with native graphics and finds drawn items by colour. The
 * mean position of the blue pixels shows which part of a 600-entry test is on screen. A tap leaves
 * the view on the newest data, and a drag to the right scrolls back to older, lower rates and
 * shows the resume control. Touching that control returns to the newest data and hides it.
 */
package app.priridor.caremother.utils;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import model.TestResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NSTGraphViewTest {
    private static final int WIDTH = 1080, HEIGHT = 1000;
    /** The colour of the ic_fab_resume placeholder. */
    private static final int RESUME = Color.parseColor("#1565C0");
    /**
     * One bitmap, erased before each draw, so only the latest frame is measured.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    private void draw(View view) {
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
    }

    /** Mean x and y of the pixels of one colour, or null when there are none. */
    private float[] centre(int color) {
        long x = 0, y = 0, n = 0;
        for (int j = 0; j < HEIGHT; j++) {
            for (int i = 0; i < WIDTH; i++) {
                if (bitmap.getPixel(i, j) == color) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        // A colour found nowhere gives null rather than a division by zero.
        return n == 0 ? null : new float[]{(float) x / n, (float) y / n};
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragScrollsBackThroughALongTestAndResumeReturnsToTheNewest() {
        NSTGraphView graph = new NSTGraphView(RuntimeEnvironment.getApplication(), null);
        TestResult test = new TestResult();
        ArrayList<Integer> entries = new ArrayList<>();
        // The first 300 entries are 100 and the rest 180, so older data sits visibly lower than
        // the newest.
        for (int i = 0; i < 600; i++) {
            entries.add(i < 300 ? 100 : 180);
        }
        test.setBpmEntries(entries);
        graph.setTest(test);
        // An exact 1080 × 1000 measure and layout, so the drawing fills the bitmap.
        graph.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, WIDTH, HEIGHT);

        draw(graph);
        // Mean y of the blue pixels for the newest data, the baseline for the later checks.
        float liveY = centre(Color.BLUE)[1];
        touch(graph, MotionEvent.ACTION_DOWN, 300, 500);
        touch(graph, MotionEvent.ACTION_UP, 300, 500);
        draw(graph);
        // A down and up at the same point is not a drag, so the mean y moves by less than a pixel.
        assertTrue("a tap keeps the newest data", Math.abs(centre(Color.BLUE)[1] - liveY) < 1);

        touch(graph, MotionEvent.ACTION_DOWN, 300, 500);
        // A 400 px drag to the right scrolls back, bringing the 100 part into view and moving the
        // blue pixels more than 50 px lower.
        touch(graph, MotionEvent.ACTION_MOVE, 700, 500);
        touch(graph, MotionEvent.ACTION_UP, 700, 500);
        draw(graph);
        float pastY = centre(Color.BLUE)[1];
        assertTrue("older, lower heart rates are shown: " + liveY + " -> " + pastY, pastY > liveY + 50);

        // The resume control appears while scrolled back and is touched at the centre of its
        // colour.
        float[] resume = centre(RESUME);
        touch(graph, MotionEvent.ACTION_DOWN, resume[0], resume[1]);
        draw(graph);
        assertTrue(Math.abs(centre(Color.BLUE)[1] - liveY) < 1);
        // Back on the newest data, no pixel of the resume colour is drawn any more.
        assertTrue(centre(RESUME) == null);
    }
}

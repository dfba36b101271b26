/*
 * Calls MainActivity's method channel from the Dart side of its Flutter engine under Robolectric.
 * The tests cover the battery query, the answer to an unknown method, and the launch of
 * ConnectionActivity with a mother map that arrives as a MotherInfo extra. They also check the
 * layout TestActivity opens with.
 */
package app.priridor.caremother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.priridor.caremother.activities.ConnectionActivity;
import app.priridor.caremother.activities.TestActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import model.MotherInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must match the channel name MainActivity handles for these calls to reach it.
     */
    private static final String CHANNEL = "app.priridor.caremother/fetosenseTest";

    /** What the Dart side received: "success:…", "error:…" or "notImplemented". */
    private static List<String> call(MainActivity activity, String method, Object arguments) {
        // The answers are read as soon as call returns, so the tests rely on the reply being
        // recorded before that. An empty list would mean no reply yet.
        List<String> answers = new ArrayList<>();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.callMethod(CHANNEL, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                answers.add("success:" + result);
            }

            public void error(String code, String message, Object details) {
                // Only the code is kept, since that is what the tests compare, for example
                // UNAVAILABLE.
                answers.add("error:" + code);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
        return answers;
    }

    private static void reportBattery(MainActivity activity, int level) {
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // Sets the capacity property that the shadowed BatteryManager reports.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
    }

    @Test
    public void batteryLevelIsAnsweredOrUnavailable() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        reportBattery(activity, 73);
        assertEquals(List.of("success:73"), call(activity, "getBatteryLevel", null));
        // A level of -1 is expected to come back as an UNAVAILABLE error rather than a value.
        reportBattery(activity, -1);
        assertEquals(List.of("error:UNAVAILABLE"), call(activity, "getBatteryLevel", null));
        // A method the activity does not handle answers notImplemented.
        assertEquals(List.of("notImplemented"), call(activity, "getCharging", null));
    }

    @Test
    public void startConnectionActivityOpensItWithTheMother() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mother travels as a plain map. Age is an Integer and lmpDate a Long in epoch
        // milliseconds, checked back through getLmpDate().getTime().
        Map<String, Object> mother = new HashMap<>();
        mother.put("name", "Asha Rao");
        mother.put("id", "m-17");
        mother.put("age", 29);
        mother.put("lmpDate", 1_760_000_000_000L);
        // The launch call returns nothing, so its success result prints as null.
        assertEquals(List.of("success:null"), call(activity, "startConnectionActivity", Map.of("mother", mother)));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), started.getComponent().getClassName());
        MotherInfo info = started.getParcelableExtra("mother");
        assertEquals("Asha Rao", info.getName());
        assertEquals("m-17", info.getId());
        assertEquals(29, info.getAge());
        assertEquals(1_760_000_000_000L, info.getLmpDate().getTime());
    }

    @Test
    public void testActivityOpensWithItsLayout() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame holds a single FrameLayout as its root.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }
}

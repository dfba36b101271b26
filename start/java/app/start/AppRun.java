/*
 * Runs the whole app once under Robolectric, playing the Dart side and the user and printing what
 * appears. Its inputs come from files named by the system properties start.battery, start.mother,
 * start.heartRates and start.pictures. run goes in order: it prepares the phone and the probe,
 * opens MainActivity and calls its channels through DartExecutor, then opens the connection screen
 * from the intent that call starts. After the probe is discovered, it opens the test screen that
 * the connection screen starts, presses Listen around the timed run, and hands the test screen's
 * result back. show and printDialog print each screen's texts and dialog and save the screen as a
 * PNG.
 */
package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import app.priridor.caremother.MainActivity;
import app.priridor.caremother.activities.ConnectionActivity;
import app.priridor.caremother.activities.HomeActivity;
import app.priridor.caremother.android.R;
import host.AndroidHost;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import probe.DopplerProbe;
import probe.ShadowProbeSocket;

/**
 * The start's run inside Robolectric: Android's part, the Dart side's part and the probe. It checks
 * nothing; it prints what a person would see and writes a picture of each screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProbeSocket.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * callMethod on a channel with no registered handler answers not implemented, so these names
     * must match the ones the app registers.
     */
    private static final String TEST_CHANNEL = "app.priridor.caremother/fetosenseTest";
    private static final String BABYBEAT_CHANNEL = "app.priridor.caremother/babybeat";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The battery file holds one integer; trim drops a trailing newline before parsing.
        int battery = Integer.parseInt(read("start.battery").trim());
        Map<String, Object> mother = readMother();
        int[] heartRates = readHeartRates();
        // mkdirs creates the picture folder if it is missing; its result is not checked.
        File pictures = new File(System.getProperty("start.pictures"));
        pictures.mkdirs();

        // Android's part: the phone's battery, Bluetooth on, the permissions granted, the service.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AndroidHost.runSppService(app);
        // install returns the BluetoothDevice that is later handed to discovery on the connection
        // screen.
        BluetoothDevice probe = new DopplerProbe("00:11:22:33:44:55", heartRates).install();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(main, pictures, "1-main");

        // The Dart side.
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        // The reply is printed by printer, not checked.
        dart.callMethod(TEST_CHANNEL, "getBatteryLevel", null, printer("getBatteryLevel"));
        // Each babybeat event is printed through describe, which shortens any file data.
        dart.listen(BABYBEAT_CHANNEL, null, new EventChannel.EventSink() {
            public void success(Object event) {
                System.out.println("babybeat event: " + describe(event));
            }

            public void error(String code, String message, Object details) {
                System.out.println("babybeat error: " + code + " " + message);
            }

            public void endOfStream() {
                System.out.println("babybeat ended");
            }
        });
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("mother", mother);
        // The mother map goes under the key mother; this call is expected to start the connection
        // screen from main.
        dart.callMethod(TEST_CHANNEL, "startConnectionActivity", arguments, printer("startConnectionActivity"));

        // Robolectric only records the start, so the connection activity is built by hand from
        // this intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric keeps plain starts in the one for-result record of all screens: drop this one.
        shadowOf(main).getNextStartedActivityForResult();
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
        show(connection, pictures, "2-connection-searching");
        AndroidHost.discover(connection, probe);
        // Waits up to 10 s until the connection screen has asked to start HomeActivity for a
        // result. The peek leaves that record in place for the lines below.
        AndroidHost.waitFor(() -> startsHome(shadowOf(connection).peekNextStartedActivityForResult()), 10_000);
        show(connection, pictures, "3-connection-connected");

        // This call consumes the record that the peek above only looked at.
        Intent homeIntent = shadowOf(connection).getNextStartedActivityForResult().intent;
        System.out.println("connection screen starts " + homeIntent.getComponent().getShortClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        // The first click on Listen starts the timed test; the second click, after the loop, stops
        // it.
        home.findViewById(R.id.radioListen).performClick();
        System.out.println("Listen pressed: the test runs for " + heartRates.length + " s");
        // One heart rate per second: with 30 rates the loop pauses at 5, 10, … 30 s, six pauses in
        // all, and saves the picture at 10 s. With fewer than 5 rates the loop does not run at
        // all.
        for (int second = 5; second <= heartRates.length; second += 5) {
            // A condition that is never true makes this a plain 5 s pause.
            AndroidHost.waitFor(() -> false, 5_000);
            TextView bpm = home.findViewById(R.id.txtBpm);
            System.out.println("  live heart rate: " + bpm.getText());
            printDialog();
            if (second == 10) {
                show(home, pictures, "4-test-running");
            }
        }
        home.findViewById(R.id.radioListen).performClick();
        // Gives the test screen up to 2 s to finish after Listen is pressed again.
        AndroidHost.waitFor(home::isFinishing, 2_000);
        show(home, pictures, "5-test-stopped");
        System.out.println("test screen finishing: " + home.isFinishing() + ", result code " + shadowOf(home).getResultCode());
        if (home.isFinishing()) {
            // receiveResult passes the test screen's result code and result intent to the
            // connection screen, for the request made with homeIntent.
            shadowOf(connection).receiveResult(homeIntent, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
            System.out.println("connection screen finishing: " + connection.isFinishing());
        }
    }

    /**
     * The null checks cover the case with no pending start and an intent without a component; only
     * a start aimed exactly at HomeActivity's class counts.
     */
    private static boolean startsHome(ShadowActivity.IntentForResult started) {
        return started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getClassName().equals(HomeActivity.class.getName());
    }

    /**
     * The last dialog printed. It is compared by identity, so a dialog still showing at later
     * checks is not printed again.
     */
    private Dialog printedDialog;

    /** Prints the message of a dialog that shows, once; neither pictures nor screen texts hold dialogs. */
    private void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a new dialog that is still showing gets printed; a latest dialog that has been
        // dismissed is skipped.
        if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
            printedDialog = dialog;
            // A dialog without the standard message view gives null here, and an empty message is
            // then printed.
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? "" : message.getText()));
        }
    }

    private static String read(String property) throws IOException {
        // Reads the whole file as UTF-8, from the path held in the given system property.
        return new String(Files.readAllBytes(Paths.get(System.getProperty(property))), StandardCharsets.UTF_8);
    }

    /** key=value lines; lmpDate as yyyy-MM-dd goes to Dart's millisecondsSinceEpoch, age to a number. */
    private static Map<String, Object> readMother() throws IOException {
        Properties properties = new Properties();
        // Loading through a UTF-8 reader, not a byte stream, keeps non-ASCII values intact.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(System.getProperty("start.mother")), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        Map<String, Object> mother = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key).trim();
            if (key.equals("age")) {
                mother.put(key, Integer.parseInt(value));
            } else if (key.equals("lmpDate")) {
                // The date is taken at midnight UTC, in epoch milliseconds: 1970-01-02 gives
                // 86,400,000.
                mother.put(key, LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            } else {
                // Every other key stays a trimmed string.
                mother.put(key, value);
            }
        }
        return mother;
    }

    private static int[] readHeartRates() throws IOException {
        // trim comes first, because leading whitespace would yield an empty first token that
        // parseInt rejects. The split then takes runs of whitespace or commas, so "150, 151\n152"
        // gives [150, 151, 152].
        return java.util.Arrays.stream(read("start.heartRates").trim().split("[\\s,]+")).mapToInt(Integer::parseInt).toArray();
    }

    private static MethodChannel.Result printer(String method) {
        return new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            public void error(String code, String message, Object details) {
                System.out.println(method + " -> error " + code + ": " + message);
            }

            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        };
    }

    private static String describe(Object event) {
        if (!(event instanceof Map)) {
            return String.valueOf(event);
        }
        // Copies the event so that replacing fileData leaves the map the app sent unchanged.
        Map<String, Object> shown = new HashMap<>((Map<String, Object>) event);
        Object data = shown.get("fileData");
        if (data != null) {
            // For example, fileData of 1024 characters is printed as <1024 base64 characters>.
            shown.put("fileData", "<" + data.toString().length() + " base64 characters>");
        }
        return shown.toString();
    }

    /** Prints the screen's visible texts and a showing dialog's message, and writes its picture. */
    private void show(Activity activity, File folder, String name) throws IOException {
        AndroidHost.idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + texts);
        printDialog();
        // 1080 × 1920 px matches the configured 360 × 640 dp at xxhdpi, which scales by 3: 360 × 3
        // = 1080 and 640 × 3 = 1920. EXACTLY forces the root to that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // The root is laid out after measuring so that draw has positions and sizes for every
        // view.
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped along with its whole subtree, so hidden children
        // are never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty texts are left out, and line breaks become spaces so each text stays on the
            // one printed line.
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

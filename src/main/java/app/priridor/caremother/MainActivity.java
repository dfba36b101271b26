/*
 * Bridges a Flutter UI to native Android code. configureFlutterEngine registers plugins and sets
 * up a method channel that answers battery-level queries and starts ConnectionActivity with the
 * mother data. It also sets up an event channel that forwards local "babybeat" broadcasts to Dart.
 * When Dart starts listening, onListen builds a receiver around the Dart EventSink and registers
 * it with LocalBroadcastManager. onCancel and onDestroy unregister that same receiver through the
 * shared babyBeatReceiver field.
 */
package app.priridor.caremother;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.priridor.caremother.activities.ConnectionActivity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

import model.TestResult;
import model.MotherInfo;

public class MainActivity extends FlutterActivity {
    private BroadcastReceiver babyBeatReceiver;
    private MethodChannel methodChannel;
    /**
     * Each broadcast goes to Dart as a map built by TestResult.toMap from the parcelable "test"
     * extra. A missing extra sends an "UNAVAILABLE" error event rather than closing the stream.
     */
    private BroadcastReceiver createBabyBeatReceiver(EventChannel.EventSink emitter) {
    return new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TestResult result = intent.getParcelableExtra("test");
            if (result != null) emitter.success(result.toMap());
            else emitter.error("UNAVAILABLE", "Null Intent", null);
        }
    };
    }

    /**
     * Returns a percentage, or -1 when it cannot be read. Below Lollipop it reads the sticky
     * battery-changed intent by registering a null receiver. It then scales level to percent,
     * multiplying before dividing so integer division keeps precision: level 45 of scale 50 gives
     * 45*100/50 = 90.
     */
    private int readBatteryLevel() {
        int batteryLevel = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) /
                intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        return batteryLevel;
    }
    /**
     * Dispatches on the method name. Names other than the two handled here get notImplemented.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getBatteryLevel")) {
          int batteryLevel = readBatteryLevel();
          // The -1 sentinel from readBatteryLevel becomes a channel error instead of a number.
          if (batteryLevel != -1) result.success(batteryLevel);
          else result.error("UNAVAILABLE", "Battery level not available.", null);
        } else if (call.method.equals("startConnectionActivity")) {
          // The "mother" argument must be a map. The call reports success as soon as the activity
          // is started, without waiting for any connection.
          openConnectionActivity(call.argument("mother"));
          result.success(null);
        } else result.notImplemented();
    }
    private void openConnectionActivity(Map<String, Object> params) {
        Intent startTestIntent = new Intent(this, ConnectionActivity.class);
        // MotherInfo is sent as the "mother" parcelable extra, which ConnectionActivity reads back
        // under the same key.
        startTestIntent.putExtra("mother", new MotherInfo(params));
        startActivity(startTestIntent);
    }
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The channel names here and below must match those used on the Dart side, or calls and
        // events never arrive.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor()
            .getBinaryMessenger(), "app.priridor.caremother/fetosenseTest");
        methodChannel.setMethodCallHandler(
            (call, result) -> {
                handleMethodCall(call, result);
            }
        );
        new EventChannel(flutterEngine.getDartExecutor(),"app.priridor.caremother/babybeat")
            .setStreamHandler(new EventChannel.StreamHandler() {
                @Override
                public void onCancel(Object arguments) {
                // Clearing the field after unregistering lets onDestroy and a later onListen start
                // from an empty state.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(babyBeatReceiver);
                babyBeatReceiver = null;
                }
                @Override
                public void onListen(Object arguments, EventChannel.EventSink emitter) {
                // A new receiver is made per listen so it captures the current sink.
                babyBeatReceiver = createBabyBeatReceiver(emitter);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(babyBeatReceiver, new IntentFilter("app.priridor.caremother.babybeat"));
                }
            }
        );
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This also runs when Dart never cancelled the stream, so the receiver does not outlive
        // the activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(babyBeatReceiver);
        babyBeatReceiver = null;
        methodChannel = null;
    }
}

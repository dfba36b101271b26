/*
 * Hosts a Flutter screen that finds a bonded Bluetooth device, connects to it, and then starts
 * HomeActivity for the test. onCreate asks for Bluetooth or location permissions, or for the
 * adapter to be enabled, then starts discovery and registers deviceReceiver. The receiver's
 * ACTION_FOUND branch marks the device found, updates the status text and calls connectDevice.
 * ACTION_DISCOVERY_FINISHED then enables the accept button, whose click calls launchTest.
 * HomeActivity runs under request code 9101, and onActivityResult hands its result to this
 * activity's caller and finishes. The shared DeviceConnectionManager is registered from onResume
 * to onPause and closed in onDestroy.
 */
package app.priridor.caremother.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import app.priridor.caremother.android.R;

import bluetooth.A2dpProfileHelper;
import bluetooth.BluetoothEnabler;

import connection.DeviceConnectionListener;
import connection.DeviceConnectionManager;

import data.DataSample;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

import model.MotherInfo;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ConnectionActivityNew extends FlutterActivity implements BluetoothEnabler.Callback, A2dpProfileHelper.Listener, Handler.Callback, DeviceConnectionListener {

    /**
     * Runtime permissions that gate discovery below Android 12 (Build.VERSION_CODES.S). onCreate
     * requests them under request code 999.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] BLUETOOTH_PERMISSIONS = new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Default adapter taken when the activity is constructed. onActivityResult replaces it with
     * the BluetoothManager's adapter after the enable prompt returns.
     */
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Request code for the system enable-Bluetooth prompt, handled in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST = 102;
    private Button retryButton;
    private Button acceptButton;
    private ProgressBar progressBar;
    /**
     * Set only in ACTION_FOUND, when a bonded device is seen. It decides what the discovery
     * STARTED and FINISHED broadcasts show, and nothing in this class clears it.
     */
    private boolean dopplerFound = false;
    private String tag = ConnectionActivityNew.class.getSimpleName();
    private TextView dopplerText;
    /**
     * Built in onCreate and carries the mother extra. launchTest starts it.
     */
    private Intent homeIntent;

    /**
     * Request code passed to startResolutionForResult for the location-settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 8878;

    /**
     * Guards launchTest so HomeActivity starts at most once per instance, even if both the Take
     * Test button and onTestRequested fire.
     */
    private boolean testLaunched = false;
    private MethodChannel fetosenseChannel;
    private DeviceConnectionManager connectionManager;
    private BluetoothDevice selectedDevice;
    private boolean receiverRegistered = false;
    private boolean connectPending;
    private ProgressDialog progressDialog;
    private Map<BluetoothDevice, Boolean> devicePairings = null;

    /**
     * Starts HomeActivity with request code 9101, but only on the first call. onActivityResult
     * then passes HomeActivity's result code and data to this activity's caller and finishes.
     */
    private void launchTest() {
        if (!testLaunched) {
            testLaunched = true;
            startActivityForResult(homeIntent, 9101);
        }
    }

    private BluetoothA2dp a2dpProfile;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Registers the generated plugins, then opens the named method channel on the engine's
        // binary messenger.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        fetosenseChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "app.priridor.caremother/fetosenseData");
    }

    /**
     * True only when an adapter exists, is enabled and reports A2DP in STATE_CONNECTED. A missing
     * adapter or any other state gives false.
     */
    private boolean isBluetoothConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isConnected = bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
        Log.i("bluetoothConnected", isConnected + "");
        return isConnected;
    }

    /**
     * Runs on the UI thread from onConnectionFailed. It re-enables Retry and shows the Not Found
     * status.
     */
    private void resetStatus() {
        retryButton.setEnabled(true);
        dopplerText.setText(buildStatusText("Doppler", false));
    }

    /**
     * Records the device before asking the shared manager to connect, so selectedDevice always
     * holds the latest attempt, whatever its outcome.
     */
    private void connectDevice(BluetoothDevice dev) {
        selectedDevice = dev;
        connectionManager.connect(dev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connection);

        // Hands the application context, which outlives this activity, to the shared manager.
        connectionManager = DeviceConnectionManager.getInstance(this.getApplicationContext());
//////////////////////////////////////////////////////////////// Permission required checks ///////////////////////////////////////////////////
        if (!btAdapter.isEnabled()) {
            // Adapter off: on Android 12+ without BLUETOOTH_CONNECT, permissions come first, and
            // once granted, startBluetoothScan shows the enable prompt. Otherwise the prompt is
            // shown directly and its result returns as ACTIVITY_REQUEST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                EasyPermissions.requestPermissions(this, "", 999, BLUETOOTH_PERMISSIONS);
            } else {
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(enableBT, ACTIVITY_REQUEST);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Adapter on, Android 12+: discovery starts here only if both permissions are already
            // held. Otherwise the later grant runs startBluetoothScan.
            if (!EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS)) {
                EasyPermissions.requestPermissions(this, "", 999, BLUETOOTH_PERMISSIONS);
            } else
                btAdapter.startDiscovery();
        } else {
            // Below Android 12, the location permissions gate discovery instead.
            if (!EasyPermissions.hasPermissions(this, LOCATION_PERMISSIONS)) {
                EasyPermissions.requestPermissions(this, "", 999, LOCATION_PERMISSIONS);
            } else
                btAdapter.startDiscovery();
        }

//////////////////////////////////////////////////// progressDialog setup for Device Connection /////////////////////////////////////////
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting...");
        progressBar = findViewById(R.id.progressBarDoppler);
        retryButton = findViewById(R.id.btnRetry);
        // Retry stays disabled until discovery finishes without a find or a connection attempt
        // fails.
        retryButton.setEnabled(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reruns the permission and adapter checks and starts discovery again.
                startBluetoothScan();
            }
        });

        dopplerText = findViewById(R.id.tvDoppler);
        dopplerText.setText(buildStatusText("Doppler", false));
        acceptButton = findViewById(R.id.btnAccept);
        // Accept is enabled only by ACTION_DISCOVERY_FINISHED after a device was found.
        acceptButton.setEnabled(false);

        // On Android 12+ startBluetoothScan returns at once until permissions are granted. In that
        // case scanning begins later, from the permission callback.
        startBluetoothScan();
        if (!isBluetoothConnected()) {
            startBluetoothScan();
        }
        // The launching intent must carry extras with a MotherInfo parcelable under "mother". It
        // is passed on unchanged to HomeActivity.
        MotherInfo motherInfo = this.getIntent().getExtras().getParcelable("mother");

        homeIntent = new Intent(ConnectionActivityNew.this, HomeActivity.class);
        homeIntent.putExtra("mother", motherInfo);

        // The location settings check completes asynchronously. A result that can't be resolved,
        // or a cancelled one, closes this screen.
        requestLocationSettings(this);


        // Also called from onStart and startBluetoothScan. The receiverRegistered flag keeps this
        // to a single registration.
        registerDeviceReceiver();
    }


    // Checks whether the location settings are adequate and asks the user to change them otherwise
    private void requestLocationSettings(Context context) {
        // Builds a client only for this settings check. It is connected here and disconnected as
        // soon as the result arrives.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        // A high-accuracy request with a 10 s interval and a 5 s fastest interval. The settings
        // check compares the device's settings against this request.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Asks Play services to always show the resolution dialog when settings need changing.
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                googleApiClient.disconnect();
                // SUCCESS only logs. RESOLUTION_REQUIRED shows the system dialog with
                // REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE and CANCELED finish the
                // activity. Any other code takes no action.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(tag, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(tag, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            // Show the dialog that lets the user change the location settings
                            status.startResolutionForResult(ConnectionActivityNew.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(tag, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(tag, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        finish();
                        break;
                    case LocationSettingsStatusCodes.CANCELED:
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Drives the discovery UI. FOUND acts only on devices already bonded with this adapter;
     * STARTED shows the spinner unless a device was already found; FINISHED shows the final status
     * and either enables Take Test or shows Failed. The ACL_CONNECTED and A2DP state broadcasts it
     * is registered for match no branch.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("bleactionTop", "action");
            String action = intent.getAction();
            BluetoothDevice device =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (action != null)
                Log.i("bleaction", action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                try {
                    // Any exception in this block, such as a SecurityException from getName or
                    // getBondedDevices without permission, is caught below and only printed.
                    if (device != null && device.getName() != null && device.getName().contains("")) {
                        // Only bonded devices go further. Unpaired devices found by the scan are
                        // ignored without any message.
                        if (btAdapter.getBondedDevices().contains(device)) {

                            Log.i("doppler--", device.getAddress() + " " + device.getType() + " " + device.getName());
                            if (device.getAddress() != null) {
                                // Set before connecting, so the later DISCOVERY_FINISHED broadcast
                                // shows Found and offers Take Test.
                                dopplerFound = true;
                                progressBar.setVisibility(View.GONE);
                                dopplerText.setText(buildStatusText("Doppler", true));
                                dopplerText.setVisibility(View.VISIBLE);

                                if (btAdapter.getBondedDevices().contains(device)) {
                                    selectedDevice = device;
                                    connectDevice(device);
                                } else {
                                    Toast.makeText(ConnectionActivityNew.this, "Please Pair the device first", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // No bonded device was seen, so Retry is enabled and Not Found is shown.
                if (!dopplerFound) {
                    retryButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    dopplerText.setText(buildStatusText("Doppler", false));

                } else {
                    progressBar.setVisibility(View.GONE);
                    dopplerText.setText(buildStatusText("Doppler", true));

                }
                dopplerText.setVisibility(View.VISIBLE);
                // The click listener is attached only here, so Take Test can't launch before
                // discovery has found a device.
                if (dopplerFound) {
                    acceptButton.setText("Take Test");
                    progressBar.setVisibility(View.GONE);
                    acceptButton.setEnabled(true);
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            launchTest();
                        }
                    });
                } else {
                    acceptButton.setText("Failed");
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // While searching, the status text is hidden and the spinner shown. Once a device
                // is found, later scans such as one from Retry leave the Found state in place.
                if (!dopplerFound) {
                    progressBar.setVisibility(View.VISIBLE);
                    dopplerText.setText(buildStatusText("Doppler", false));
                    dopplerText.setVisibility(View.GONE);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            }
        }
    };

    /**
     * Enlarges only the second line. For title "Doppler" and status true, the text is
     * "Doppler\nFound" (13 chars), and the 1.8x span covers indexes 8 to 13, which is "Found".
     */
    private SpannableString buildStatusText(String title, boolean status) {
        CharSequence text = title + "\n" + (status ? "Found" : "Not Found");
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new RelativeSizeSpan(1.8f), title.length() + 1, text.length(), 0);
        return spannableString;
    }

    /**
     * Repeated calls from onCreate, onStart and startBluetoothScan register the receiver only
     * once, because receiverRegistered is checked first.
     */
    public void registerDeviceReceiver() {
        Log.i(tag, "regesiterBroadcastReceiver");
        if (receiverRegistered) return;
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(deviceReceiver, filter); // Register for broadcasts on BluetoothDevice
    }

    /**
     * Unregisters only when a registration was recorded. onDestroy swallows any exception this
     * call throws.
     */
    public void unregisterDeviceReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(deviceReceiver);
        }
    }

    @Override
    protected void onStart() {
        // Re-registers when the activity returns to the foreground, and does nothing if it is
        // already registered.
        registerDeviceReceiver();
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses from an input device whose name contains "Shutter" are consumed and sent as
        // a local "new_click" broadcast. All other keys get the default handling.
        if (event.getDevice() != null && event.getDevice().getName().contains("Shutter")) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("new_click"));
            Log.d("Clicked", "Clicked");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from HomeActivity, launched by launchTest. It is passed unchanged to this
        // activity's caller, then this screen closes.
        if (requestCode == 9101) {
            this.setResult(resultCode, data);
            finish();
        }
        // Result of the enable-Bluetooth prompt. A missing or still-disabled adapter closes the
        // screen; otherwise scanning starts.
        if (requestCode == ACTIVITY_REQUEST) {
            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);
            btAdapter = bluetoothManager.getAdapter();

            if (btAdapter == null || (!btAdapter.isEnabled())) {
                finish();
            } else {
                startBluetoothScan();
            }
        }
    }

    /**
     * Called directly, and again by EasyPermissions once every permission in request 999 is
     * granted.
     */
    @AfterPermissionGranted(999)
    public void startBluetoothScan() {
        // On Android 12+ nothing happens without both scan and connect permissions. Below Android
        // 12, no permission check is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS)) {
            return;
        }
        // A disabled adapter gets the system prompt, and its result comes back through
        // onActivityResult.
        if (!btAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, ACTIVITY_REQUEST);
        } else {
            registerDeviceReceiver();
            // Discovery runs asynchronously, and its results arrive in deviceReceiver.
            btAdapter.startDiscovery();
            if (btAdapter.isEnabled()) {
                // Requests the A2DP profile proxy through onBluetoothEnabled.
                onBluetoothEnabled();
            } else {
                if (btAdapter.enable()) {
                    BluetoothEnabler.awaitEnabled(this, this);
                } else {
                    Log.e(tag, "Unable to enable Bluetooth. Is Airplane Mode enabled?");
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registration with the shared manager lasts from onResume to onPause.
        connectionManager.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        connectionManager.unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared manager, then the receiver, then the A2DP proxy stored by
        // onA2dpProxyConnected.
        connectionManager.close();
        try {
            unregisterDeviceReceiver();
        } catch (Exception e) {
        }
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false leaves every message to the Handler's own handleMessage.
        return false;
    }

    @Override
    public void onStateChanged(boolean enabled) {
    }

    @Override
    public void onBluetoothEnabled() {
        // The proxy arrives asynchronously in onA2dpProxyConnected and is kept so onDestroy can
        // close it.
        new A2dpProfileHelper(this).requestProxy(this, btAdapter);
    }

    @Override
    public void onBluetoothEnableFailed() {
        Log.e(tag, "There was an error enabling the Bluetooth Adapter.");
    }

    @Override
    public void onDataSample(DataSample sample) {

    }

    @Override
    public void onA2dpProxyConnected(BluetoothA2dp proxy) {
        a2dpProfile = proxy;

    }

    @Override
    public void onAudioSamples(short[] sample) {

    }

    @Override
    public void onConnectionFailed() {
        // Posts the reset to the UI thread because resetStatus touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetStatus();
            }
        });
    }

    @Override
    public void onTestRequested() {
        // Lets the connection manager start the test directly. launchTest still blocks a second
        // launch.
        connectPending = true;
        launchTest();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands results to EasyPermissions, which calls the @AfterPermissionGranted(999) method
        // once all requested permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}

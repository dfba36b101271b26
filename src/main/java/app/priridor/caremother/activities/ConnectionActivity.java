/*
 * Finds a classic Bluetooth Doppler device, hands it to DopplerManager, and opens HomeActivity
 * once DopplerManager reports a connection. onCreate chooses runtime permissions by SDK and target
 * level, starts scanning, checks location settings and registers discoveryReceiver. Discovery
 * broadcasts then drive the status views, and a matching found device triggers connectToDevice.
 * DopplerManager answers through the DopplerListener callbacks, and the listener is attached only
 * between onResume and onPause. Request codes tie the asynchronous steps together: 102 to enable
 * Bluetooth, 112 for permissions, 8878 for location resolution, and 9101 for HomeActivity, whose
 * return finishes this activity.
 */
package app.priridor.caremother.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.priridor.caremother.android.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Map;

import device.DopplerListener;
import device.DopplerManager;

import events.DeviceEvent;

import model.MotherInfo;

import pub.devrel.easypermissions.EasyPermissions;

import records.MotherData;

public class ConnectionActivity extends AppCompatActivity implements DopplerListener, Handler.Callback {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ImageButton backButton;
    private TextView statusText;
    private TextView dopplerText;
    private Button retryButton;
    private Intent homeIntent;
    private String tag = ConnectionActivity.class.getSimpleName();
    /**
     * homeStarted keeps onConnected from launching HomeActivity more than once if the connection
     * is reported again.
     */
    private boolean proceedRequested, homeStarted = false;
    private BluetoothDevice foundDevice;
    private ProgressDialog progressDialog;

    private DopplerManager dopplerManager;
    /**
     * The handler runs on the main looper with this activity as callback, and handleMessage
     * consumes nothing.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private ProgressBar beatProgress, dopplerProgress;
    /**
     * deviceFound stops later discovery-started or discovery-finished broadcasts from replacing
     * the "Found" state with "Not Found".
     */
    boolean deviceFound = false;
    public String[] permissions = new String[]{"",""};
    /**
     * onCreate and onStart both call registerDiscoveryReceiver, and this flag turns the second
     * call into a no-op.
     */
    private boolean receiverRegistered = false;
    private MotherData motherData;
    private Map<BluetoothDevice, Boolean> devices = null;
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("search","time out stop");
            // motherData is never set, so this always fails
            MotherData data = motherData;
            throw null;
        }
    };

    /**
     * Reacts to device-found, discovery-started and discovery-finished broadcasts.
     * ACTION_ACL_CONNECTED is also in the filter but matches no branch, so it is only logged.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(tag, "_foundReceiverTOP");
            String action = intent.getAction();
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if(action!=null){
                Log.i("bleaction",action);
            }
            // Get the device name
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i("dopplerData",device.getAddress()+" "+device.getType()+" "+device.getName());

                if(device.getName()!=null && device.getName().contains("")){
                    String devName = device.getName();
                    String devMac = device.getAddress();
                    // Only classic or dual-mode devices are accepted, and LE-only devices are
                    // ignored.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {

                        if(devMac!=null){
                            // The device is stored and deviceFound is set before connecting, so
                            // the finished broadcast that follows leaves the found state on screen
                            // and keeps retry disabled.
                            foundDevice = device;
                            deviceFound = true;
                            dopplerProgress.setVisibility(View.GONE);
                            dopplerText.setText(buildStatusText("baby beat", true));
                            dopplerText.setVisibility(View.VISIBLE);
                            connectToDevice();
                        }
                    }
                }
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                statusText.setText("Status : Search finished");
                if(!deviceFound){
                    retryButton.setEnabled(true);
                    dopplerProgress.setVisibility(View.GONE);
                    dopplerText.setText(buildStatusText("baby beat", false));
                    dopplerText.setVisibility(View.VISIBLE);
                }
            }else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // While searching, the spinner replaces the status text unless a device was
                // already found.
                statusText.setText("Status : Searching");
                if(!deviceFound){
                    dopplerProgress.setVisibility(View.VISIBLE);

                    dopplerText.setText(buildStatusText("baby beat", false));
                    dopplerText.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * The outcome arrives later through onConnected or onConnectionFailed, and only while the
     * activity is resumed.
     */
    private void connectToDevice() {
        beatProgress.setVisibility(View.VISIBLE);
        dopplerManager.connect(foundDevice);
    }
    /**
     * Checks whether high-accuracy location settings are met, using a 10-second interval and a
     * 5-second fastest interval. The client is disconnected once the result arrives. When a
     * resolution is needed, the system dialog is started with code 8878. onActivityResult has no
     * branch for 8878, so that answer only reaches super.
     */
    private void requestLocationSettings(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000l);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult>
                    result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                googleApiClient.disconnect();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(tag, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(tag, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            status.startResolutionForResult(ConnectionActivity.this, 8878);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(tag, "PendingIntent unable to execute request.");
                        }
                        break;
                    // The fall-through means an unfixable setting and a cancelled check both
                    // finish the activity.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(tag, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        // falls through
                    case LocationSettingsStatusCodes.CANCELED:
                        finish();
                        break;
                }
            }
        });
    }
    /**
     * Enlarges only the second line. For "baby beat" (length 9) the span starts at 10, just past
     * the newline, so "Found" or "Not Found" is drawn at 1.8 times the normal size.
     */
    private SpannableString buildStatusText(String status, boolean found) {
        StringBuilder sb = new StringBuilder();
        sb.append(status);
        sb.append("\n");
        sb.append(found ? "Found" : "Not Found");
        SpannableString text=  new SpannableString(sb.toString());
        text.setSpan(new RelativeSizeSpan(1.8f), status.length()+1,text.length(), 0); // set size
        return text;
    }
    public void startScan(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        }
        // Missing permissions are requested with code 112, and Bluetooth being off triggers an
        // enable request with code 102. Both results come back through onRequestPermissionsResult
        // or onActivityResult, which call startScan again, so scanning starts only after every
        // precondition holds.
        if(!EasyPermissions.hasPermissions(this, permissions)){
            Log.d("","!hasPermission");

            ActivityCompat.requestPermissions(this, permissions, 112);

        }else{
            if(!bluetoothAdapter.isEnabled()){
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 102);
            }else{
                bluetoothAdapter.startDiscovery();

            }
        }
    }
    /**
     * Listens for the discovery broadcasts that discoveryReceiver handles.
     */
    public void registerDiscoveryReceiver(){
        Log.i(tag, "regesiterBroadcastReceiver");
        if (receiverRegistered) return;
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(discoveryReceiver, intentFilter);
    }
    public void unregisterDiscoveryReceiver(){
        if(receiverRegistered)
            unregisterReceiver(discoveryReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult",requestCode+" TESTSTT "+resultCode);
        // Code 9101 is the HomeActivity started by onConnected, and its return closes this screen.
        if(requestCode==9101){
            ConnectionActivity.this.finish();
        }

            // The adapter is read again from BluetoothManager. If it is absent or still off after
            // the enable request, the activity finishes; otherwise scanning resumes.
            if (requestCode == 102) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    finish();
                } else {
                    startScan();
                }
            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removes the whole task, not only this activity.
        finishAndRemoveTask();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        this.dopplerManager = DopplerManager.getInstance(this.getApplicationContext());
         int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        // Both the device SDK and the app's target must reach a level before its permission set
        // applies. On S the set is scan, connect and fine location; on Q it is fine location only;
        // below that, coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S) {
            // loc for scan results required
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q){
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        // On S and above, the request uses code 999, which onRequestPermissionsResult does not
        // handle. Below S, the early return when BLUETOOTH is not granted skips the rest of
        // onCreate, including view lookups and receiver registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!EasyPermissions.hasPermissions(this, permissions)){
                EasyPermissions.requestPermissions(this, "", 999, permissions);
            }
        }else{
            if(!bluetoothAdapter.isEnabled()){
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 102);
            }else{
                bluetoothAdapter.startDiscovery();
            }
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting...");

        beatProgress = findViewById(R.id.progressBar);
        dopplerProgress = findViewById(R.id.progressBarDoppler);
        beatProgress.setVisibility(View.INVISIBLE);
        dopplerText = findViewById(R.id.tvDoppler);
        dopplerText.setText(buildStatusText("baby beat", false));
        statusText = findViewById(R.id.tvStatus);
        backButton = findViewById(R.id.ibtnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionActivity.this.onBackPressed();
            }
        });
        Button knowMore= findViewById(R.id.btnKnowMore);
        knowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent= new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vendor.example/offering/device"));
                startActivity(intent);

            }
        });
    // The mother parcelable passed in by MainActivity is forwarded to HomeActivity unchanged.
    MotherInfo mother = this.getIntent().getParcelableExtra("mother");
    retryButton = findViewById(R.id.btnRetry);
    retryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startScan();
        }
    });
    startScan();

    this.homeIntent = new Intent(this, HomeActivity.class);
    // These flags make an existing HomeActivity instance get reused and brought forward instead of
    // a new one being stacked.
    homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    homeIntent.putExtra("mother", mother);
        requestLocationSettings(this);
        // Registration happens here and again in onStart, and receiverRegistered makes the repeat
        // harmless.
        registerDiscoveryReceiver();
    }
    @Override
    protected void onDestroy() {
        Log.i(tag,"Destroy CAll");
        super.onDestroy();
        this.timeoutRunnable = null;
        // DopplerManager comes from getInstance with the application context, and release is
        // called once this activity ends.
        this.dopplerManager.release();
        unregisterDiscoveryReceiver();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the listener means connection callbacks are not delivered to a paused activity.
        this.dopplerManager.setListener(null);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission shows a toast and finishes the activity. With all permissions
        // granted, or with an empty result array from a cancelled request, startScan runs again.
        if (requestCode == 112){
            for(int i=0; i<grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(ConnectionActivity.this, "The app was not allowed to the permissions required. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            startScan();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        this.dopplerManager.setListener(this);
    }

    @Override
    protected void onStart() {
        // Registering before super.onStart keeps the receiver in place when the activity comes
        // back from the stopped state.
        registerDiscoveryReceiver();
        super.onStart();
    }

    @Override
    public void onAudioData(short[] data) {
    }

    @Override
    public void onConnectionStateChanged(boolean success) {
    }

    @Override
    public void onConnectionFailed() {
        // A failed connection re-enables retry and shows "Not Found"; deviceFound stays true.
        retryButton.setEnabled(true);
        dopplerText.setText(buildStatusText("baby beat", false));
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {

    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        return false;
    }

    @Override
    public void onConnected() {
        // proceedRequested is set on every call, while homeStarted limits the HomeActivity launch
        // to one. The launch uses code 9101 so that its return is caught in onActivityResult.
        this.proceedRequested = true;
        if (!this.homeStarted) {
            ConnectionActivity.this.startActivityForResult(this.homeIntent, 9101);
            this.homeStarted = true;
        }
    }
}

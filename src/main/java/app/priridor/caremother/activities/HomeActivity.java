/*
 * Hosts the test screen. It adds an NstFragment and receives that fragment's test events through
 * NstFragment.TestListener. When a test stops with at least 60 BPM entries, the recording file is
 * attached as Base64, the result goes back to the caller as RESULT_OK and out as a local
 * broadcast, and the activity finishes. Public static fields hold the mother profile, storage path
 * and mode flags, and onCreate sets them before adding the fragment. It also keeps the screen on,
 * sets music volume near maximum, asks for Bluetooth to be enabled, and turns Shutter key presses
 * into "new_click" broadcasts.
 */
package app.priridor.caremother.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.priridor.caremother.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.nst.NstFragment;

import model.MotherInfo;
import model.TestResult;

public class HomeActivity extends AppCompatActivity implements NstFragment.TestListener {

    public static boolean connectionLost;

    /**
     * Public Downloads path plus the data folder, set in onCreate.
     */
    public static String dataPath;
    public static boolean reviewMode;
    public static boolean dataReady;
    /**
     * onCreate replaces this with a fixed folder name before dataPath is built.
     */
    public static String dataFolder = "feton/";

    private BluetoothAdapter bluetoothAdapter;
    private SharedPreferences preferences;
    /**
     * Time of the last back press, used for the two-second double-press exit.
     */
    private long lastBackPress = 0;
    private String tag = HomeActivity.class.getSimpleName();
    private String[] tabTitles = new String[]{"", "History"};
    /**
     * While true, back press and the toolbar Up button do nothing.
     */
    public static boolean exitBlocked;
    public static MotherInfo motherProfile;
    private NstFragment.TestListener callbackHandler;
    private AudioManager audioManager;
    /**
     * Set true when a test starts and false after it stops.
     */
    private static boolean showingResults;

    /**
     * Marks the test as running and resets its length
     *
     * @param res The test result being configured
     */
    private void configureSession(TestResult res) {
        res.setRunning(true);
        res.setDuration(0);
        res.setActive(true);
    }

    /**
     * The buffer is sized from the file length and filled by one read. An open or read failure
     * returns before encoding, and any other exception also shows a "Something went wrong" toast.
     */
    private String readFileAsBase64(String testFile) {
        String base64 = "";
        try {
            File f = new File(testFile);
            byte[] bytes = new byte[(int) f.length()];
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return base64;
            } catch (IOException e) {
                e.printStackTrace();
                return base64;
            }
            // NO_WRAP keeps the result on one line. Each 3 input bytes become 4 characters, so a
            // 300-byte file gives 400 characters.
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(HomeActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
        }
        return base64;
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The first press shows a hint and records the time; a second press within 2000 ms finishes.
     * For example, presses at t=0 and t=1500 exit, while presses at t=0 and t=2500 just show the
     * hint again.
     */
    public void handleBackPress() {
        if (exitBlocked) {
            return;
        }
        if (System.currentTimeMillis() - lastBackPress > 2000) {
            Toast.makeText(this, R.string.press_again_exit_app, Toast.LENGTH_SHORT).show();
            lastBackPress = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    public void showTitle(String title) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Every key event from a device whose name contains "Shutter" is consumed. Only a
        // volume-up ACTION_DOWN sends "new_click", so each physical press broadcasts once, not on
        // both down and up.
        if (event.getDevice() != null && event.getDevice().getName().contains("Shutter")) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (action == KeyEvent.ACTION_DOWN) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("new_click"));
                }
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTestStarted(TestResult test) {
        // Marks results as showing and redraws the options menu, then sets the test to running and
        // active with zero duration.
        showingResults = true;
        invalidateOptionsMenu();
        configureSession(test);
    }

    @Override
    public void onTestStopped(TestResult test) {
        // Tests with fewer than 60 BPM entries return early, leaving the activity open and
        // showingResults unchanged. A null test or null entry list skips finalizing but still
        // clears showingResults.
        if (test != null && test.getBpmEntries() != null) {
            if (test.getBpmEntries().size() < 60) {
                return;
            }
            test.setRunning(false);
            // Duration equals the entry count, so 75 entries give a duration of 75.
            test.setDuration(test.getBpmEntries().size());
            test.setFileData(readFileAsBase64(test.getFilePath()));
            // The same intent serves as both the activity result and the local broadcast under
            // this action.
            Intent intent = new Intent("app.priridor.caremother.babybeat");
            intent.putExtra("test", test);
            setResult(RESULT_OK, intent);
            runOnUiThread(() -> sendLocalBroadcast(intent));

            finish();
        }
        showingResults = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onTestUpdated(TestResult test) {
        // Duration follows the entry count only from 30 entries on. With 29 entries it is left
        // unchanged; with 30 it becomes 30.
        if (test != null && test.getBpmEntries().size() >= 30)
        {
            test.setDuration(test.getBpmEntries().size());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the enable prompt started in onStart. A missing or still-disabled adapter
        // closes the screen.
        if (requestCode == 1001) {

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null || (!bluetoothAdapter.isEnabled())) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Removes the title and applies the immersive flags before setContentView. Any failure
            // is only printed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_home);

        takeKeyEvents(true);
        callbackHandler = HomeActivity.this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry a MotherInfo under "mother". It is stored statically before the
        // title reads its name.
        HomeActivity.motherProfile = this.getIntent().getParcelableExtra("mother");

        getSupportActionBar().setTitle(String.format("", motherProfile.getName()));

        dataFolder = "fetosense";
        // Resolves to the public Downloads directory followed by "/fetosense/".
        dataPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + dataFolder + "/";
        reviewMode = false;
        dataReady = false;
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment reports test events back through this activity's TestListener methods.
        transaction.add(R.id.container, NstFragment.getInstance(HomeActivity.this), "");
        transaction.commit();

        showTitle(tabTitles[0]);

        // Sets up the adapter that onStart checks. onCreate runs before onStart, so the adapter is
        // in place before that check.
        setupAudioAndBluetooth();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            handleBackPress();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void setupAudioAndBluetooth() {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sets music volume one step below its maximum, for example 14 when the maximum is 15.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this);
        // On Android 12+ without BLUETOOTH_CONNECT, the enable prompt is skipped. Otherwise a
        // missing or disabled adapter brings up the prompt under request code 1001.
        if (bluetoothAdapter == null || (!bluetoothAdapter.isEnabled())) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(enableBTIntent, 1001);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each time the window gains focus, it asks to dismiss the keyguard, keep the screen
            // on and show over the lock screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
    }
}

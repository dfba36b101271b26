/*
 * Runs a heart-rate test screen against a Doppler monitor. Frames and audio arrive through the
 * DopplerListener callbacks, and a 500 ms timer samples the latest frame. While a test runs, it
 * appends bpm, beat and movement values to a TestResult. The listen checkbox starts and stops a
 * test. onRecordingStopped finalizes the result and hands it to a static TestListener. State is
 * shared through static HomeActivity flags: exitBlocked marks a running test and connectionLost
 * pauses counting. Counters are written on the timer's thread and shown on the UI thread through
 * onTick.
 */
package app.nst;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.priridor.caremother.activities.HomeActivity;
import app.priridor.caremother.android.R;
import app.priridor.caremother.utils.NSTGraphView;
import app.priridor.caremother.utils.visualizer.BeatsVisualizer;

import device.DopplerListener;
import device.DopplerManager;

import dsp.AudioFilter;

import protocol.DopplerFrame;

import recorder.AudioRecorder;

import storage.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import model.TestResult;

public class NstFragment extends Fragment implements DopplerListener {


    private static final String TAG = NstFragment.class.getSimpleName();
    private final double threshold = 0.3;
    int mode = 0;
    private TextView bpmText;
    private TextView movementsText;
    private TextView fhrLabel;
    private TextView tipsText;
    private TextView durationText;
    private Button movementButton;
    private BeatsVisualizer visualizer;
    private NSTGraphView graphView;
    private CheckBox listenCheckBox;
    private DopplerManager monitor;
    private boolean voiceEnabled = true; // enable  voice feedback?
    /**
     * testDurationSec is the chosen limit in seconds, with 0 meaning no limit; elapsedSec copies
     * tickCount, the number of frames counted while recording.
     */
    private int testDurationSec = 0, elapsedSec = 0;
    /**
     * Set on every received frame and cleared by the timer task, which does work only when it
     * finds it set.
     */
    private boolean dataPending = false;
    private TestResult testResult;
    private AudioFilter filter;
    /**
     * graphMarkers and autoMovementCount are refreshed from the result's lists on each tick and
     * summed for the movement display.
     */
    private int tickCount = 0, graphMarkers = 0, autoMovementCount = 0;
    private boolean alertEnabled = true;
    private AlertDialog dialog;
    /**
     * When true, ticks are neither counted nor turned into entries.
     */
    private boolean suspended;
    private BluetoothDevice device;
    private AudioRecorder beatsRecorder;
    /**
     * Zero until the first accepted marker of a test; startTest resets it to zero.
     */
    private long lastMarkerTime;
    private int markerCount;
    private SoundPool soundPool;
    /**
     * Sound ids returned by SoundPool.load, passed to play.
     */
    private int beepSoundId,
            dopplerDisconnectSoundId,
            markerDisconnectSoundId;
    private SharedPreferences prefs;


    public NstFragment() {

    }

    /**
     * getInstance keeps a single fragment. It replaces this static listener on every call, so the
     * most recent caller receives all test events.
     */
    private static NstFragment instance;
    private static TestListener listener;
    TimerThread timerThread;


    /**
     * Counts whole weeks since the profile's LMP date. The millisecond difference is divided by
     * one day, then by 7, truncating both times; e.g. 20 days gives 2. Returns 0 when there is no
     * profile.
     */
    private int getPregnancyWeeks() {
        if (HomeActivity.motherProfile != null) {
            long diff = System.currentTimeMillis() - HomeActivity.motherProfile.getLmpDate().getTime();
            return (int) (diff / (24 * 60 * 60 * 1000)) / 7;
        }
        return 0;
    }

    /**
     * Formats seconds as mm:ss. Minutes are not wrapped at 60, e.g. 125 gives 02:05 and 3725 gives
     * 62:05.
     */
    private String formatTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    private void initViews(View rootView) {
        bpmText = rootView.findViewById(R.id.txtBpm);
        fhrLabel = rootView.findViewById(R.id.txtFHRLabel);
        movementsText = rootView.findViewById(R.id.tvMovements);
        tipsText = rootView.findViewById(R.id.tvTips);
        durationText = rootView.findViewById(R.id.tvDurations);
        movementButton = rootView.findViewById(R.id.btnMovement);
        listenCheckBox = rootView.findViewById(R.id.radioListen);
        visualizer = rootView.findViewById(R.id.visualizer);
        graphView = rootView.findViewById(R.id.graphView);
        // The stored duration is in minutes as a string, and parseInt throws on a non-numeric
        // value. The label uses minutes first; the value is converted to seconds afterwards.
        testDurationSec = Integer.parseInt(prefs.getString("duration", "0"));
        if (testDurationSec != 0) {
            durationText.setText(String.format(Locale.ENGLISH, "Test duration : %d min", testDurationSec));
        } else {
            durationText.setText("Set test duration");
        }
        testDurationSec = testDurationSec * 60;

        durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), durationText);
                popup.getMenuInflater().inflate(R.menu.menu_duration_popup, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any item other than the four durations leaves 0, which clears the limit
                        // and stores "0".
                        int selectedDuration = 0;
                        switch (item.getItemId()) {
                            case R.id.ten:
                                selectedDuration = 10;
                                break;
                            case R.id.tewnty:
                                selectedDuration = 20;
                                break;
                            case R.id.fourty:
                                selectedDuration = 40;
                                break;
                            case R.id.sixty:
                                selectedDuration = 60;
                                break;
                        }
                        if (selectedDuration == 0) {
                            durationText.setText("Set test duration");
                            prefs.edit().putString("duration", selectedDuration + "").apply();
                            testDurationSec = selectedDuration * 60;
                        } else if (selectedDuration * 60 < elapsedSec) {
                            Toast.makeText(getContext(), "Duration cannot be set to less than the current test", Toast.LENGTH_LONG).show();
                        } else {
                            durationText.setText(String.format(Locale.ENGLISH, "Test duration : %d min", selectedDuration));
                            prefs.edit().putString("duration", selectedDuration + "").apply();
                            testDurationSec = selectedDuration * 60;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        movementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPool.play(beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                addMarker();
            }
        });


        // Up to 5 sounds can play at once. load returns an id immediately while decoding continues
        // in the background.
        soundPool = new SoundPool(5,
                AudioManager.STREAM_MUSIC,
                0);
        beepSoundId = soundPool.load(getContext(), R.raw.marker_beep, 1);
        dopplerDisconnectSoundId = soundPool.load(getContext(), R.raw.audio_doppler_disconnected, 1);
        markerDisconnectSoundId = soundPool.load(getContext(), R.raw.audio_marker_disconnected, 1);
        listenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Unchecking the box stops the test. So does checking it while exitBlocked is
                // still set, which forces the box back off.
                if (HomeActivity.exitBlocked || !isChecked) {
                    listenCheckBox.setChecked(false);
                    stopTest();
                    listenCheckBox.setText("start");
                } else {
                    listenCheckBox.setChecked(true);
                    // exitBlocked is set here even when no listener is registered, unless a failed
                    // start unchecked the box; connectionLost false lets the tick loop record entries.
                    startTest();
                    HomeActivity.exitBlocked = listenCheckBox.isChecked();
                    HomeActivity.connectionLost = false;
                }

            }
        });
        // Cleared at view creation, so no test counts as running until the box is checked.
        HomeActivity.exitBlocked = false;
    }

    /**
     * Must run after initViews because it uses graphView. It registers this fragment with the
     * monitor and builds the disconnect dialog once, so onDisconnected only has to show it.
     */
    private void setupMonitor() {
        graphView.setGridPreMin(3);
        voiceEnabled = getActivity().getIntent().getBooleanExtra("isNeedVoice", true);
        monitor = DopplerManager.getInstance(getContext().getApplicationContext());
        device = monitor.getDevice();
        monitor.setListener(this);
        // Stop returns RESULT_CANCELED with the current result, stops recording and closes the
        // activity. With setCancelable(false), the back key cannot dismiss the dialog.
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.doppler_disconnect)
                .setMessage(R.string.dopler_disconnect_msg)
                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("test", testResult);
                        getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
                        stopTest();
                        getActivity().finish();
                    }
                }).create();
        dialog.setCancelable(false);
    }

    private void showAlert() {
        dialog.show();
    }

    public static NstFragment getInstance(TestListener testListener) {
        if (instance == null)
            instance = new NstFragment();
        listener = testListener;
        return instance;
    }

    /**
     * External "new_click" broadcasts always beep, but they add a marker only while a test is
     * running. The button instead calls addMarker directly and lets it explain a refusal.
     */
    private BroadcastReceiver clickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("new_click")) {
                soundPool.play(beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                if (HomeActivity.exitBlocked) {
                    addMarker();
                }
            }
        }
    };

    /**
     * Records a manual marker as the current bpm entry count. Otherwise it shows a toast with the
     * reason: no test, too close to the previous marker, or no entries yet.
     */
    private void addMarker() {
        // Only whether lastMarkerTime is nonzero is checked.
        long now = SystemClock.elapsedRealtime();
        Toast message = null;
        if (testResult == null) {
            message = Toast.makeText(getContext(), "Please start the test.", Toast.LENGTH_LONG);
        } else if (lastMarkerTime != 0 && testResult.getMarkers().size() > 0 && testResult.getBpmEntries().size() > 0 && testResult.getBpmEntries().size() - testResult.getMarkers().get(testResult.getMarkers().size() - 1) < 5) {
            message = Toast.makeText(getContext(), "Marker has already been drawn", Toast.LENGTH_SHORT);
        } else if (testResult != null && testResult.getBpmEntries().size() == 0) {
            message = Toast.makeText(getContext(), "Wait for the graph to initialize", Toast.LENGTH_SHORT);
        } else {
            lastMarkerTime = now;
            markerCount += 1;
            if (testResult != null && testResult.getMarkers() != null)
                testResult.getMarkers().add(testResult.getBpmEntries().size()); //Keeping a list of addMarker points

            return; //success
        }
        // Reached only on a refusal, and every refusal branch sets message.
        message.show();
    }

    /**
     * Pushes the in-progress result to the listener; the tick loop calls this every 30 entries.
     */
    private void saveTestData() {
        listener.onTestUpdated(testResult);
    }

    /**
     * Clears the running flag before reporting, so the tick loop stops appending entries.
     */
    public void finishTest(TestResult result) {
        HomeActivity.exitBlocked = false;
        if (listener != null) {
            listener.onTestStopped(result);
        }
    }

    /**
     * Runs its steps only when a listener exists. It reports the start, leaves review mode and
     * refreshes the options menu. It also opens a new beats recorder in the profile's folder (name
     * without spaces, plus /short) and marks the test running.
     */
    public void notifyTestStarted() {
        if (listener != null) {
            listener.onTestStarted(testResult);
            HomeActivity.reviewMode = false;
            getActivity().invalidateOptionsMenu();
            beatsRecorder = new AudioRecorder();

            File motherDir = StorageUtils.getDirectory(getActivity(), HomeActivity.motherProfile.getName().replace(" ", "") + "/short");
            beatsRecorder.open(motherDir, "beats");

            HomeActivity.exitBlocked = true;
        }
    }

    /**
     * Resets the counters and clears or creates the result's lists. It then copies profile and
     * device details into the result and starts the monitor. It needs setupMonitor already run and
     * a non-null mother profile.
     */
    protected void startTest() {

        markerCount = 0;
        autoMovementCount = 0;
        lastMarkerTime = 0;

        elapsedSec = 0;
        tickCount = 0;
        movementsText.setText("" + (markerCount + autoMovementCount));
        // The TestResult object is kept across tests and its lists are emptied in place. Holders
        // of those list objects therefore see the reset.
        if (testResult == null) {
            testResult = new TestResult();
            testResult.setBpmEntries(new ArrayList<Integer>());
            testResult.setBeatEntries(new ArrayList<Integer>());
            testResult.setMarkers(new ArrayList<Integer>());
            testResult.setMovementEntries(new ArrayList<Integer>());
            testResult.setAutoMovements(new ArrayList<Integer>());
            testResult.setSamples(new ArrayList<Float>());

        } else {
            // When both the bpm and marker lists exist, all six lists are cleared in place;
            // otherwise all six are replaced with new ones.
            if (testResult.getBpmEntries() != null && testResult.getMarkers() != null) {
                testResult.getBpmEntries().clear();
                testResult.getBeatEntries().clear();
                testResult.getMarkers().clear();
                testResult.getMovementEntries().clear();
                testResult.getAutoMovements().clear();

                testResult.getSamples().clear();
            } else {
                testResult.setBpmEntries(new ArrayList<Integer>());
                testResult.setBeatEntries(new ArrayList<Integer>());
                testResult.setMarkers(new ArrayList<Integer>());
                testResult.setMovementEntries(new ArrayList<Integer>());
                testResult.setAutoMovements(new ArrayList<Integer>());
                testResult.setSamples(new ArrayList<Float>());
            }
        }
        // The graph receives the same result object that the tick loop fills.
        graphView.setTest(testResult);
        testResult.setTestDate(new Date());
        testResult.setGestationWeeks(getPregnancyWeeks());
        testResult.setDeviceName(device.getName());
        testResult.setMotherName(HomeActivity.motherProfile.getName());
        testResult.setMotherId(HomeActivity.motherProfile.getId());
        testResult.setDoctorName(HomeActivity.motherProfile.getDoctorName());
        testResult.setOrganization(HomeActivity.motherProfile.getOrganization());
        testResult.setMotherAge(HomeActivity.motherProfile.getAge());
        try {
            // The recording file uses the trimmed name with spaces as underscores. A failure here
            // is logged and unchecks the box, so the test is not marked running.
            monitor.setFileName(HomeActivity.motherProfile.getName().trim().replace(" ", "_"));
            monitor.startRecording(0);
            notifyTestStarted();
        } catch (Exception e) {
            e.printStackTrace();
            listenCheckBox.setChecked(false);
        }
    }


    /**
     * Only clears the running flag and stops the monitor; the result is reported from
     * onRecordingStopped, not here.
     */
    protected void stopTest() {
        HomeActivity.exitBlocked = false;
        monitor.stopRecording();
    }

    /**
     * Scales 16-bit PCM by 1/32768, so -32768 maps to -1.0 and 32767 to just under 1.0.
     */
    public float[] toFloats(short[] pcms) {
        float[] floats = new float[pcms.length];
        for (int index = 0; index < pcms.length; index++) {
            floats[index] = pcms[index] / 32768.0f;
        }
        return floats;
    }

    @Override
    public void onAudioData(short[] pcmData) {

        // Audio is filtered and drawn only once the visualizer exists. The recorder gets the raw
        // samples, not the filtered copy, and only while a test runs and elapsedSec is at most
        // 100.
        if (pcmData != null) {
            if (visualizer != null) {
                float[] floatArray = toFloats(pcmData);
                filter.apply(floatArray);
                visualizer.appendWaveform(floatArray);

                if (HomeActivity.exitBlocked && elapsedSec <= 100) {
                    beatsRecorder.write(pcmData, 0, pcmData.length);
                }
            }
        }
    }

    /**
     * A successful stop with at least 60 entries stores the duration and audio file and turns on
     * review mode. Shorter tests close the recorder and warn instead. Either way the result is
     * reported through finishTest.
     */
    @Override
    public void onRecordingStopped(boolean success) {
        Log.d("path---->", success + "");
        if (success) {

            if (testResult.getBpmEntries().size() > 59) {
                // At 110 or more entries, the tick loop already finished the recorder when the
                // 110th entry was added. Here it is finished only below that count.
                if (testResult.getBpmEntries().size() < 110) {
                    beatsRecorder.finish();
                }
                // Duration is stored as the entry count, one per counted frame.
                testResult.setDuration(testResult.getBpmEntries().size());
                testResult.setAudioFile(beatsRecorder.outputFile);
                HomeActivity.reviewMode = true;
            } else {
                beatsRecorder.finish();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.test_less_than_1_mim)
                        .setMessage(R.string.test_less_than_1_mim_msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }

            finishTest(testResult);

        }
    }

    /**
     * Only raises a flag; the timer task fetches the latest frame itself, so several frames
     * arriving between checks collapse into one.
     */
    @Override
    public void onFrameReceived(DopplerFrame frame) {
        dataPending = true;
    }

    /**
     * Clears any previous result so a reused fragment starts without one. It also creates the
     * timer thread that onCreateView starts, and loads the alert setting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        testResult = null;
        filter = new AudioFilter(2.0);
        timerThread = new TimerThread();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        alertEnabled = prefs.getBoolean("FHR_alert", true);
    }

    /**
     * Order matters: initViews reads the preferences loaded in onCreate and builds the views that
     * setupMonitor uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nst, container, false);
        initViews(rootView);
        setupMonitor();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(clickReceiver, new IntentFilter("new_click"));
        // The thread's run only schedules the repeating task on its Timer, so the thread itself
        // ends almost at once.
        timerThread.start();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A test still marked running is closed out first: the recorder is finished and the result
     * reported. Then the monitor is released and the result dropped.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(clickReceiver);
        if (HomeActivity.exitBlocked) {
            beatsRecorder.finish();
            finishTest(testResult);
        }

        if (monitor != null) {
            monitor.release();
        }

        try {
            if (testResult != null) {
                testResult = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancelling stops the Timer's thread; a cancelled java.util.Timer cannot accept new
        // schedules.
        if (timerThread != null) {
            timerThread.cancelTasks();
        }
        soundPool.release();
        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_nst, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // After toggling, the icon shows zoom only when the graph reports a value of 1, and
            // zoom-out otherwise.
            case R.id.action_zoom:
                graphView.toggleGridPreMin();
                item.setIcon(graphView.getGridPreMin() == 1 ? R.drawable.ic_zoom : R.drawable.ic_zoom_out);
                return true;
            // This flips alertEnabled only in memory; onResume reloads it from the FHR_alert
            // preference.
            case R.id.action_alert:
                alertEnabled = !alertEnabled;
                item.setIcon(alertEnabled ? R.drawable.ic_alert_on : R.drawable.ic_alert_off);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        alertEnabled = prefs.getBoolean("FHR_alert", true);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDisconnected() {
        // connectionLost true pauses tick counting and entry recording until reconnection.
        HomeActivity.connectionLost = true;
        try {
            // The dialog is shown through runOnUiThread because views may only be touched on the
            // UI thread. With no activity attached, nothing is shown.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showAlert());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the pause flag and closes the dialog, then calls run directly on the calling thread.
     * That schedules the task on the same Timer, and run catches and prints any scheduling
     * exception.
     */
    @Override
    public void onReconnected() {
        HomeActivity.connectionLost = false;
        if (dialog != null) {
            dialog.dismiss();
        }

        if (timerThread == null)
            timerThread = new TimerThread();

        timerThread.run();
    }

    /**
     * Wraps a java.util.Timer whose own background thread fires the task every 500 ms.
     */
    private class TimerThread extends Thread {
        /**
         * Because work happens only when phase returns to 0, frames are processed at most once per
         * two 500 ms checks, so at most once per second.
         */
        private int phase = 0;
        Timer timer = new Timer();

        TimerTask task = new TimerTask() {

            // Runs on the UI thread. It always updates the bpm text, but counts time and appends
            // entries only while recording and not suspended.
            private void onTick(int bpm, int isMovement, int isBeat) {

                bpmText.setText(String.format("%s", bpm));
                if (monitor.isRecording() &&
                        !suspended) {

                    // elapsedSec equals tickCount, which counts processed frames, so it follows
                    // seconds only while frames keep arriving.
                    elapsedSec = tickCount;
                    Log.i("timecount", elapsedSec + " " + testDurationSec);
                    if (testDurationSec != 0) {
                        // Within 30 s of the limit it beeps on every tick. Past the limit,
                        // performClick toggles the checked box off, which stops the test. E.g.
                        // with 600 s, beeps start at 570 and the click comes at 601.
                        if ((elapsedSec + 30) >= testDurationSec) {
                            soundPool.play(beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                        if (elapsedSec > testDurationSec) {
                            listenCheckBox.performClick();
                        }
                    }
                    if (HomeActivity.exitBlocked && !HomeActivity.connectionLost) {//Start recording only when testResult has been created (started)
                        // exitBlocked is set only after startTest has created testResult.
                        if (testResult.getBpmEntries() != null) {
                            if (testResult.getMarkers() != null) {
                                graphMarkers = testResult.getMarkers().size();
                            }

                            if (testResult.getAutoMovements() != null) {
                                autoMovementCount = testResult.getAutoMovements().size();
                            }
                            Log.i("MovementAFM", isMovement + " && " + autoMovementCount);
                            // The movement count shown is automatic movements plus manual markers,
                            // both read from the result's lists.
                            movementsText.setText("" + (autoMovementCount + graphMarkers));

                            listenCheckBox.setText(formatTime(elapsedSec));

                            testResult.getBpmEntries().add(bpm);
                            testResult.getBeatEntries().add(isBeat);
                            testResult.getMovementEntries().add(isMovement);

                            // Every 30 entries (at 30, 60, 90 and so on) the partial result goes
                            // to the listener. At exactly 110 entries the audio recorder is
                            // finished.
                            if (testResult.getBpmEntries().size() % 30 == 0) {
                                saveTestData();
                            }
                            if (testResult.getBpmEntries().size() == 110) {
                                beatsRecorder.finish();
                            }
                        }
                    }
                }
            }


            @Override
            public void run() {
                if (dataPending) {//Process new data?
                    dataPending = false;
                    if (phase == 0) {
                        phase = 1;
                    } else {
                        phase = 0;
                    }
                    // only every second pending frame is handled
                    if (phase == 0) {
                        // Only the newest frame is read. A null frame ends this check with nothing
                        // done, and dataPending has already been cleared.
                        DopplerFrame frame = monitor.getLatestFrame();
                        if (frame == null) {
                            return;
                        }
                        final int dopplerValue = frame.heartRate;
                        final int isBeat = frame.beat;
                        final int isMovement = frame.movement;
                        final boolean autoMovement = frame.autoMovement == 1;


                        // tickCount is raised here on the timer's thread and read later by onTick
                        // on the UI thread. Each automatic movement is stored as the tick number
                        // it occurred at.
                        if (monitor.isRecording() &&
                                !HomeActivity.connectionLost &&
                                !suspended) {
                            tickCount++;
                            if (autoMovement) {
                                testResult.getAutoMovements().add(tickCount);
                            }
                        }
                        try {
                            if (getActivity() != null) {
                                // The frame values are captured in final locals, so the UI-thread
                                // lambda uses this frame's values.
                                getActivity().runOnUiThread(() -> onTick(dopplerValue, isMovement, isBeat));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        public TimerThread() {
        }

        public void cancelTasks() {
            if (task != null)
                task.cancel();
            if (timer != null)
                timer.cancel();

        }

        @Override
        public void run() {

            try {
                timer.schedule(task, 0, 500); // count tick every 0.5s
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Receives the result at test start, every 30 entries, and at the end. The same TestResult
     * object is passed each time and keeps changing after the calls.
     */
    public interface TestListener {

        void onTestStarted(TestResult testResult);

        void onTestUpdated(TestResult result);

        void onTestStopped(TestResult result);
    }
}

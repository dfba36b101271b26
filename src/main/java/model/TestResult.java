/*
 * Holds one test, filled through setters, moved between components as a Parcelable and sent to
 * Flutter through toMap. The parcel stores every field in a fixed order and writes -1 for a
 * missing testDate. toMap leaves out samples, running and active, and turns the date into
 * milliseconds. Setters store the given lists themselves, and getters return them, so the object
 * and its callers share the same lists.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One monitoring test. The heart-rate, beat and movement lists hold one entry per processed frame;
 * markers and automatic movements hold entry counts, which index those lists.
 */
public class TestResult implements Parcelable {
    /**
     * The lists stay null until set; a null list is written and read back as null through the
     * parcel.
     */
    private ArrayList<Integer> bpmEntries;
    private ArrayList<Integer> beatEntries;
    private ArrayList<Integer> markers;
    private ArrayList<Integer> movementEntries;
    private ArrayList<Integer> autoMovements;
    /**
     * Travels in the parcel but is not part of toMap.
     */
    private ArrayList<Float> samples;
    private Date testDate;
    private int gestationWeeks;
    private String deviceName;
    private String motherName;
    private String motherId;
    private int motherAge;
    private String doctorName;
    private String organization;
    /**
     * Written to the parcel as 1 or 0 but not sent in toMap.
     */
    private boolean running;
    private boolean active;
    private int duration;
    /**
     * Kept as an absolute path string, so it parcels as text and reaches Flutter as text.
     */
    private String audioFile;
    private String fileData;

    public TestResult() {
    }

    protected TestResult(Parcel in) {
        // TestResult's class loader is passed to each readArrayList; the lists hold only boxed
        // Integer and Float values.
        ClassLoader loader = getClass().getClassLoader();
        bpmEntries = in.readArrayList(loader);
        beatEntries = in.readArrayList(loader);
        markers = in.readArrayList(loader);
        movementEntries = in.readArrayList(loader);
        autoMovements = in.readArrayList(loader);
        samples = in.readArrayList(loader);
        long date = in.readLong();
        // -1 is the marker writeToParcel uses for a null date.
        testDate = date == -1 ? null : new Date(date);
        gestationWeeks = in.readInt();
        deviceName = in.readString();
        motherName = in.readString();
        motherId = in.readString();
        motherAge = in.readInt();
        doctorName = in.readString();
        organization = in.readString();
        // Any non-zero int reads back as true, matching the 1 or 0 written.
        running = in.readInt() != 0;
        active = in.readInt() != 0;
        duration = in.readInt();
        audioFile = in.readString();
        fileData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field by field.
        dest.writeList(bpmEntries);
        dest.writeList(beatEntries);
        dest.writeList(markers);
        dest.writeList(movementEntries);
        dest.writeList(autoMovements);
        dest.writeList(samples);
        dest.writeLong(testDate == null ? -1 : testDate.getTime());
        dest.writeInt(gestationWeeks);
        dest.writeString(deviceName);
        dest.writeString(motherName);
        dest.writeString(motherId);
        dest.writeInt(motherAge);
        dest.writeString(doctorName);
        dest.writeString(organization);
        dest.writeInt(running ? 1 : 0);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(duration);
        dest.writeString(audioFile);
        dest.writeString(fileData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TestResult> CREATOR = new Creator<TestResult>() {
        @Override
        public TestResult createFromParcel(Parcel in) {
            return new TestResult(in);
        }

        @Override
        public TestResult[] newArray(int size) {
            return new TestResult[size];
        }
    };

    /**
     * The result as the event channel sends it to Flutter.
     */
    public Map<String, Object> toMap() {
        // A new map on each call; the lists go in as the same objects, so changes made before the
        // map is sent show in it.
        Map<String, Object> map = new HashMap<>();
        map.put("bpmEntries", bpmEntries);
        map.put("beatEntries", beatEntries);
        map.put("markers", markers);
        map.put("movementEntries", movementEntries);
        map.put("autoMovements", autoMovements);
        // Milliseconds since the epoch, or null when no date was set.
        map.put("testDate", testDate == null ? null : testDate.getTime());
        map.put("gestationWeeks", gestationWeeks);
        map.put("deviceName", deviceName);
        map.put("motherName", motherName);
        map.put("motherId", motherId);
        map.put("motherAge", motherAge);
        map.put("doctorName", doctorName);
        map.put("organization", organization);
        map.put("duration", duration);
        map.put("audioFile", audioFile);
        map.put("fileData", fileData);
        return map;
    }

    /**
     * Called by the graph after each draw; the result keeps nothing of it.
     */
    public void onGraphDrawn() {
    }

    /**
     * Returns the stored list itself, so entries added by a caller change this result.
     */
    public ArrayList<Integer> getBpmEntries() {
        return bpmEntries;
    }

    public void setBpmEntries(ArrayList<Integer> bpmEntries) {
        this.bpmEntries = bpmEntries;
    }

    public ArrayList<Integer> getBeatEntries() {
        return beatEntries;
    }

    public void setBeatEntries(ArrayList<Integer> beatEntries) {
        this.beatEntries = beatEntries;
    }

    public ArrayList<Integer> getMarkers() {
        return markers;
    }

    public void setMarkers(ArrayList<Integer> markers) {
        this.markers = markers;
    }

    public ArrayList<Integer> getMovementEntries() {
        return movementEntries;
    }

    public void setMovementEntries(ArrayList<Integer> movementEntries) {
        this.movementEntries = movementEntries;
    }

    public ArrayList<Integer> getAutoMovements() {
        return autoMovements;
    }

    public void setAutoMovements(ArrayList<Integer> autoMovements) {
        this.autoMovements = autoMovements;
    }

    public ArrayList<Float> getSamples() {
        return samples;
    }

    public void setSamples(ArrayList<Float> samples) {
        this.samples = samples;
    }

    public void setTestDate(Date testDate) {
        this.testDate = testDate;
    }

    public void setGestationWeeks(int gestationWeeks) {
        this.gestationWeeks = gestationWeeks;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public void setMotherId(String motherId) {
        this.motherId = motherId;
    }

    public void setMotherAge(int motherAge) {
        this.motherAge = motherAge;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * A null file clears the path; otherwise only its absolute path is kept.
     */
    public void setAudioFile(File audioFile) {
        this.audioFile = audioFile == null ? null : audioFile.getAbsolutePath();
    }

    /**
     * Returns the path stored by setAudioFile, or null.
     */
    public String getFilePath() {
        return audioFile;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }
}

package app.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app in Robolectric, its host: java app.start.Start BATTERY_FILE MOTHER_FILE
 * HEART_RATES_FILE PICTURE_FOLDER (the README says what each file holds).
 */
public class Start {
    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: Start BATTERY_FILE MOTHER_FILE HEART_RATES_FILE PICTURE_FOLDER");
            System.exit(2);
        }
        System.setProperty("start.battery", args[0]);
        System.setProperty("start.mother", args[1]);
        System.setProperty("start.heartRates", args[2]);
        System.setProperty("start.pictures", args[3]);
        Result result = new JUnitCore().run(Request.aClass(AppRun.class));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * Checks the ICustomTabsService binder stub under Robolectric. The first test covers what
 * asInterface returns for null and for a local stub. The second checks that each call made through
 * the interface that asInterface returns for a CustomTabsBrowser reaches the browser with its
 * arguments and gives back the browser's answer. The browser logs every call as a string in calls,
 * and the second test compares that log in order.
 */
package customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import browser.CustomTabsBrowser;

@RunWith(RobolectricTestRunner.class)
public class ICustomTabsServiceTest {
    /**
     * The lambda hands back its own new Binder, so two callbacks made by this method answer with
     * different binders.
     */
    private static ICustomTabsCallback callback() {
        IBinder binder = new Binder();
        return () -> binder;
    }

    @Test
    public void asInterfaceGivesNullForNullAndALocalServiceAsItIs() {
        assertNull(ICustomTabsService.Stub.asInterface(null));
        // A stub subclass whose asBinder returns itself; asInterface must return this same object,
        // not a wrapper around it.
        ICustomTabsService.Stub local = new ICustomTabsService.Stub() {
            public IBinder asBinder() {
                return this;
            }

            public boolean warmup(long flags) {
                return true;
            }

            public boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras) {
                return true;
            }

            public boolean newSession(ICustomTabsCallback callback) {
                return true;
            }

            public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> others) {
                return true;
            }
        };
        assertSame(local, ICustomTabsService.Stub.asInterface(local));
    }

    @Test
    public void eachCallReachesTheBrowserWithItsArgumentsAndItsAnswerComesBack() throws Exception {
        CustomTabsBrowser browser = new CustomTabsBrowser();
        ICustomTabsService service = ICustomTabsService.Stub.asInterface(browser);
        ICustomTabsCallback session = callback();
        Bundle extras = new Bundle();
        extras.putString("origin", "app");

        assertTrue(service.warmup(0));
        // Before newSession has registered this callback, mayLaunchUrl answers false; the log
        // shows both extras and others as null.
        assertFalse(service.mayLaunchUrl(session, Uri.parse("https://example.org/a"), null, null));
        assertTrue(service.newSession(session));
        // Once the session exists, the same kind of call answers true; the log lists the extras'
        // keys and the count of other bundles, 1.
        assertTrue(service.mayLaunchUrl(session, Uri.parse("https://example.org/b"), extras, List.of(new Bundle())));
        assertTrue(service.newSessionWithExtras(session, extras));
        // A fresh callback with null extras is refused. Both newSessionWithExtras calls appear in
        // the log as call10 entries, with their extras' keys or null.
        assertFalse(service.newSessionWithExtras(callback(), null));
        // newSession with a null callback answers false and is logged as newSession false.
        assertFalse(service.newSession(null));

        assertEquals(List.of("warmup 0",
                "mayLaunchUrl https://example.org/a extras=null others=null",
                "newSession true",
                "mayLaunchUrl https://example.org/b extras=[origin] others=1",
                "call10 extras=[origin]",
                "call10 extras=null",
                "newSession false"), browser.calls);
    }
}

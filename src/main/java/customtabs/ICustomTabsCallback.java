package customtabs;

import android.os.IInterface;

/**
 * The client's callback that ICustomTabsService calls pass to the browser as a binder; the
 * client implements it.
 */
public interface ICustomTabsCallback extends IInterface {
}

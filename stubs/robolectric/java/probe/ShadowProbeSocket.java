/*
 * Part of the Doppler probe's stand-in (a device, not rebuilt): the app's RFCOMM socket under
 * Robolectric, registered with @Config(shadows = ShadowProbeSocket.class). connect() reaches the
 * probe; as on a phone, a read at the end of the stream throws and close() ends a blocked read.
 */
package probe;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BluetoothSocket.class)
public class ShadowProbeSocket extends ShadowBluetoothSocket {
    private InputStream stream;

    @Implementation
    @Override
    protected void connect() throws IOException {
        DopplerProbe probe = DopplerProbe.current;
        if (probe == null || !probe.isUp()) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        super.connect();
        probe.attach(this, super.getInputStream());
    }

    @Implementation
    @Override
    protected synchronized InputStream getInputStream() {
        if (stream == null) {
            stream = new FilterInputStream(super.getInputStream()) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int count = super.read(buffer, offset, length);
                    if (count < 0) {
                        throw new IOException("bt socket closed, read return: " + count);
                    }
                    return count;
                }
            };
        }
        return stream;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}

package device;

import events.DeviceEvent;
import protocol.DopplerFrame;

/**
 * What the DopplerManager reports, on the main thread. Each screen overrides what it needs.
 */
public interface DopplerListener {
    default void onConnected() {
    }

    default void onConnectionStateChanged(boolean success) {
    }

    default void onConnectionFailed() {
    }

    default void onDisconnected() {
    }

    default void onReconnected() {
    }

    default void onDeviceEvent(DeviceEvent event) {
    }

    default void onFrameReceived(DopplerFrame frame) {
    }

    default void onAudioData(short[] data) {
    }

    default void onRecordingStopped(boolean success) {
    }
}

/*
 * Stand-in for the Flutter engine (a host that no registry serves here): only the members that
 * this app calls. Channel calls are routed in-process, with no codec.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Sets the handler of a channel: a MethodCallHandler or a StreamHandler.
     */
    void setHandler(String channel, Object handler);
}

/*
 * Stand-in for the Flutter engine (a host that no registry serves here): only the members that
 * this app calls. Channel calls are routed in-process, with no codec.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

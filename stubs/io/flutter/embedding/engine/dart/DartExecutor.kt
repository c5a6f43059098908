// Stand-in for the Flutter embedding's DartExecutor: only what this project uses.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/** Runs the Dart side; here it only carries the messenger its channels use. */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

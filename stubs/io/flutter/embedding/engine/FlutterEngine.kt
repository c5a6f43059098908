// Stand-in for the Flutter embedding's FlutterEngine: only what this project uses.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/** The host of the Dart side; here it only holds its executor. */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

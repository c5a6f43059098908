// Stand-in for the Flutter embedding's FlutterActivity: only what this project uses.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** An activity that makes its engine on creation and lets the app configure it. */
open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        // Flutter's own default registers generated plugins; this stub's default does nothing.
        configureFlutterEngine(flutterEngine)
    }

    /** Called once the engine exists, so the app can register its channels. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

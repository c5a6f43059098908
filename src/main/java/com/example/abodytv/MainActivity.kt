/*
 * Once the Flutter engine exists, registers the handler that answers the Dart side's security
 * calls on the com.example.abodytv/security channel.
 */
package com.example.abodytv

import app.detection.SecurityCallHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: answers the Dart side's security checks on its channel. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // callSecurity in the tests looks the handler up by this exact name.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.abodytv/security")
            .setMethodCallHandler(SecurityCallHandler(this, 0))
    }
}

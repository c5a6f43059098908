/*
 * Runs the app under Robolectric as a harness: installs the packages named in the installed
 * property, calls each method listed in methods, and prints every reply. callSecurity, which the
 * channel tests share, plays the Dart side.
 */
package com.example.abodytv

import android.content.pm.PackageInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on Robolectric's device and plays the Dart side:
 * `mvn -q test -Dtest=RunApp -Dmethods=isRooted,checkPiracyTools -Dinstalled=com.topjohnwu.magisk`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An empty property splits to one empty name, which the filter drops.
        for (pkg in System.getProperty("installed", "").split(',').filter { it.isNotEmpty() }) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        val methods = System.getProperty("methods", "checkXposedFrida,checkPiracyTools,isRooted,getInstallerPackage,getRunningApps")
        for (method in methods.split(',')) {
            println("$method -> ${callSecurity(activity, method)}")
        }
    }
}

/** Calls [method] on the channel that [activity] registered, as the Dart side does, and gives its reply. */
fun callSecurity(activity: MainActivity, method: String?): Any? {
    var reply: Any? = null
    // The !! fails the call if MainActivity registered nothing under this name.
    val handler = activity.flutterEngine.dartExecutor.binaryMessenger.handlers["com.example.abodytv/security"]!!
    // The answer is read as soon as onMethodCall returns, so only a reply given during the call is
    // seen.
    handler.onMethodCall(MethodCall(method), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun notImplemented() { reply = "notImplemented" }
    })
    return reply
}

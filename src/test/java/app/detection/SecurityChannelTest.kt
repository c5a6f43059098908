/*
 * Drives the five security channel methods through callSecurity, the path the Dart side takes into
 * MainActivity's handler, on a Robolectric device whose packages the tests set up, and checks the
 * exact reply shapes.
 */
package app.detection

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import com.example.abodytv.MainActivity
import com.example.abodytv.callSecurity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The channel jobs, called through the handler that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class SecurityChannelTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity and package
     * list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val packages = shadowOf(activity.packageManager)

    private fun install(vararg names: String) =
        names.forEach { packages.installPackage(PackageInfo().apply { packageName = it }) }

    @Test
    fun checkXposedFridaReportsEachCheckInOrder() {
        val reply = callSecurity(activity, "checkXposedFrida") as Map<*, *>
        assertEquals(false, reply["detected"])
        val details = reply["details"] as Map<*, *>
        // The keys are compared in order, so the details map must keep insertion order.
        assertEquals(listOf("xposed", "frida", "lsposed", "edxposed"), details.keys.toList())
        assertEquals(listOf(false, false, false, false), details.values.toList())
    }

    @Test
    fun checkPiracyToolsListsInstalledToolsInListOrder() {
        assertEquals(mapOf("detected" to false, "apps" to emptyList<String>()), callSecurity(activity, "checkPiracyTools"))
        // Two tools are installed beside one unrelated package.
        install("com.xk72.charles", "com.example.notes", "com.egorov.httpcanary")
        // Tools come back in the handler's list order, not install order, and the unrelated
        // package is left out.
        assertEquals(
            mapOf("detected" to true, "apps" to listOf("com.egorov.httpcanary", "com.xk72.charles")),
            callSecurity(activity, "checkPiracyTools")
        )
    }

    @Test
    fun isRootedSeesTestKeysAndRootManagers() {
        assertEquals(false, callSecurity(activity, "isRooted"))
        // test-keys anywhere in Build.TAGS counts as rooted.
        ShadowBuild.setTags("dev-keys,test-keys")
        assertEquals(true, callSecurity(activity, "isRooted"))
        // Null tags are handled and read as not rooted.
        ShadowBuild.setTags(null)
        assertEquals(false, callSecurity(activity, "isRooted"))
        // Installing a root manager package alone makes the device count as rooted again.
        install("com.yellowes.su")
        assertEquals(true, callSecurity(activity, "isRooted"))
    }

    @Test
    fun getInstallerPackageGivesTheAppsOwnInstaller() {
        // With no install source recorded, the reply is null.
        assertEquals(null, callSecurity(activity, "getInstallerPackage"))
        // The source must be recorded for the app's own package name.
        packages.setInstallSourceInfo("com.example.abodytv", "com.android.vending", "com.android.vending")
        assertEquals("com.android.vending", callSecurity(activity, "getInstallerPackage"))
    }

    @Test
    fun getRunningAppsAddsRunningInstalledAppsOnce() {
        install("com.spotify.music", "com.game.app", "com.idle.app")
        val processes = listOf("com.spotify.music", "COM.GAME.APP").map {
            ActivityManager.RunningAppProcessInfo().apply { processName = it }
        }
        shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(processes)
        // Running process names come back as given; an installed package that matches one only
        // when case is ignored is added too, an exact match is not repeated, and the idle package
        // is left out.
        assertEquals(listOf("com.spotify.music", "COM.GAME.APP", "com.game.app"), callSecurity(activity, "getRunningApps"))
    }

    @Test
    fun unknownAndNullMethodsAreNotImplemented() {
        // Unknown names and a null method both get notImplemented, not an error.
        assertEquals("notImplemented", callSecurity(activity, "checkEmulator"))
        assertEquals("notImplemented", callSecurity(activity, null))
    }
}

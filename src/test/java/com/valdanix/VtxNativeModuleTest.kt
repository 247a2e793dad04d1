/*
 * Robolectric tests drive VtxNativeModule through a React context resumed on a real
 * ComponentActivity. Each call's first resolved promise value is read after the main looper
 * drains. ClashService and the app's shadows stand in for the system, so broadcasts, started
 * services and started activities can be checked directly. Example makes the same calls in
 * sequence, takes its inputs from system properties and prints each result.
 */
package com.valdanix

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Environment
import android.os.Looper
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.github.kr328.clash.service.util.resolveDns
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

private val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs queued main-looper tasks, so posted work and broadcasts are delivered before anything is
 * asserted.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

private fun module(activity: Activity): VtxNativeModule {
    val context = ReactApplicationContext(app)
    // Makes the activity current, so calls that start activities for results launch them on it.
    context.onHostResume(activity)
    // single fails unless the package builds exactly one module.
    return VtxPackage().createNativeModules(context).single() as VtxNativeModule
}

/** Gives what the method's promise resolved. */
private fun call(method: (Promise) -> Unit): Any? {
    var value: Any? = null
    // Only the first resolve argument is kept; a rejection does nothing, so a rejected call reads
    // as null.
    method(PromiseImpl({ value = it[0] }, { }))
    // Idling after the call lets main-thread work resolve the promise before the value is read.
    idle()
    return value
}

@RunWith(RobolectricTestRunner::class)
class VtxNativeModuleTest {
    /**
     * Each test gets a fresh activity and module, because JUnit makes a new instance per test
     * method.
     */
    private val activity = activity()
    private val module = module(activity)

    @Test
    fun updateConfigReplacesTheFileAtConfigPath() {
        val config = File(call(module::configPath) as String)
        call { module.updateConfig("a: 1", it) }
        assertEquals(true, call { module.updateConfig("b: 2", it) })
        assertEquals("b: 2", config.readText())
        // A directory at the config path makes the write fail, and the call must then resolve
        // false; a rejection would give null.
        config.delete()
        config.mkdir()
        assertEquals(false, call { module.updateConfig("b: 2", it) })
    }

    @Test
    fun startClashAsksForVpnPermissionFirst() {
        // null means permission is already granted, because prepare gives no intent; otherwise the
        // user answers with resultCode. For example, RESULT_CANCELED starts no service and
        // resolves false, while null and RESULT_OK start it and resolve true.
        for (resultCode in listOf(null, Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            ShadowVpnService.setPrepareResult(resultCode?.let { Intent("vpn.permission") })
            val resolved = call {
                module.startClash(it)
                // Lets startClash reach the permission launch before the answer is faked.
                idle()
                if (resultCode != null) {
                    val asked = shadowOf(activity).nextStartedActivityForResult.intent
                    assertEquals("vpn.permission", asked.action)
                    // From here on prepare reports permission as granted, as after a real
                    // approval.
                    ShadowVpnService.setPrepareResult(null)
                    shadowOf(activity).receiveResult(asked, resultCode, null)
                }
            }
            // nextStartedService removes the start it returns, so each round sees only its own.
            val started = shadowOf(app).nextStartedService?.component?.className
            assertEquals(resultCode != Activity.RESULT_CANCELED, started == ClashService::class.java.name)
            assertEquals(resultCode != Activity.RESULT_CANCELED, resolved)
        }
    }

    @Test
    fun runningServiceShowsTheNodeUntilStopClash() {
        assertEquals(false, call(module::clashRunning))
        // Creating the service sends its started broadcast, which must flip clashRunning to true.
        val service = Robolectric.buildService(ClashService::class.java).create()
        assertEquals(true, call(module::clashRunning))
        call { module.setCurrentNodeName("Tokyo 01", it) }
        // The name must reach the service's receiver, which reposts the notification with the name
        // as its text.
        assertEquals("Tokyo 01", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))
        assertEquals(true, call(module::stopClash))
        // stopClash only requests the stop; clashRunning stays true until destroy sends the
        // stopped broadcast.
        assertEquals(ClashService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertEquals(false, call(module::clashRunning))
    }

    @Test
    fun downloadApkInstallsOnlyItsOwnAppSignedDownload() {
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "newApp.apk")
        val pm = shadowOf(app.packageManager)
        // The app is signed 0a0b, so round 0 (signer 0c0d) must not install and round 1 (signer
        // 0a0b) must.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        for ((download, signer) in listOf("0c0d", "0a0b").withIndex()) {
            // A leftover file has to be gone once downloadApk resolves, as the next assert checks.
            apk.writeText("leftover")
            assertEquals(true, call { module.downloadApk("https://example.org/app.apk", it) })
            assertEquals(false, apk.exists())
            pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { signatures = arrayOf(Signature(signer)) })
            // Each round first sends the next id, which belongs to no download yet, then its own.
            // Round 0 sends 1 then 0, and round 1 sends 2 then 1; only a matching signature on the
            // round's own file may start the installer.
            for (id in download + 1L downTo download.toLong()) {
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
                idle()
            }
        }
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The first request must save to the same fixed file the test signs.
        assertEquals(apk.path, request.destination.path)
        // The installer gets a FileProvider content URI rather than a file path.
        assertEquals("content://com.valdanix.fileprovider/downloads/newApp.apk", shadowOf(app).nextStartedActivity.dataString)
        // Exactly one install started, so the mismatched signature and the unknown ids caused
        // none.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun resolveDnsRendersEachServerWithPort53() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val dns = LinkProperties()
        dns.setDnsServers(listOf("1.2.3.4", "::1").map(InetAddress::getByName))
        shadowOf(connectivity).setLinkProperties(ShadowNetwork.newInstance(1), dns)
        // Each server is rendered as host:port with port 53, and IPv6 is bracketed in full form,
        // so ::1 becomes [0:0:0:0:0:0:0:1]:53.
        assertEquals(listOf("1.2.3.4:53", "[0:0:0:0:0:0:0:1]:53"), connectivity.resolveDns(ShadowNetwork.newInstance(1)))
        // A network with no link properties set gives an empty list, not an error.
        assertEquals(listOf<String>(), connectivity.resolveDns(ShadowNetwork.newInstance(2)))
    }
}

/** Does React Native's part for README's start command. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Prints each call's resolved value under its name; a rejection prints null.
     */
    private fun show(name: String, method: (Promise) -> Unit) = println("$name: ${call(method)}")

    @Test
    fun run() {
        val activity = activity()
        val module = module(activity)
        show("configPath", module::configPath)
        // Reads the config text from the file named by the config system property.
        show("updateConfig") { module.updateConfig(File(System.getProperty("config")).readText(), it) }
        show("clashRunning", module::clashRunning)
        show("startClash") {
            module.startClash(it)
            idle()
            // Answers the permission request with approval, but only if one was made.
            shadowOf(activity).nextStartedActivityForResult?.let {
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
        }
        // Builds the service from the intent startClash actually started.
        val service = Robolectric.buildService(ClashService::class.java, shadowOf(app).nextStartedService).create()
        show("clashRunning", module::clashRunning)
        show("setCurrentNodeName") { module.setCurrentNodeName(System.getProperty("node"), it) }
        println("notification: " + shadowOf(service.get()).lastForegroundNotification.extras.get("android.text"))
        show("stopClash", module::stopClash)
        service.destroy()
        show("clashRunning", module::clashRunning)
        show("downloadApk") { module.downloadApk(System.getProperty("url"), it) }
        // Shows where the first download request fetches from and where it saves.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        println("download: ${request.uri} -> ${request.destination}")
    }
}

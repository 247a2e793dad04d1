/*
 * Exposes native operations to React Native JavaScript: reading and writing the imported
 * config.yaml, starting and stopping the Clash service, broadcasting the chosen node name, and
 * downloading and installing an app update. Each @ReactMethod answers only through its Promise and
 * never calls reject, so failures that are caught come back as false. startClash may first need a
 * VPN permission screen, which runs through startActivityForResult from the module's main-thread
 * coroutine scope. downloadApk enqueues a download and registers a receiver that, on completion,
 * hands the file to installApk, which installs only when hasSameSigner finds matching signatures.
 */
package com.valdanix

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions
import com.github.kr328.clash.service.util.getImportedDir
import com.valdanix.remote.Remote
import com.valdanix.util.ActivityResultLifecycle
import com.valdanix.util.startClashService

import java.io.File
import java.io.FileWriter
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VtxNativeModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Gives each startActivityForResult call its own request key, so overlapping requests are not
     * confused.
     */
    private val nextRequestKey = AtomicInteger(0)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs
     * launched code at once when already on the main thread.
     */
    val myModuleScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Runs on the main thread and returns whatever the lifecycle's resultCallback yields for this
     * key, contract and input.
     */
    suspend fun <I, O> startActivityForResult(contract: ActivityResultContract<I, O>, input: I): O {
        return withContext(Dispatchers.Main) {
            val requestKey = nextRequestKey.getAndIncrement().toString()

            ActivityResultLifecycle(currentActivity).use { lifecycle, _ ->
                lifecycle.resultCallback(requestKey, contract, input)
            }
        }
    }

    @ReactMethod
    fun configPath(promise: Promise) {
        val context = Global.application.baseContext
        val dir = context.getImportedDir()
        promise.resolve(dir.resolve("config.yaml").absolutePath)
    }

    @ReactMethod
    fun updateConfig(content: String, promise: Promise) {
        val context = Global.application.baseContext
        val dir = context.getImportedDir()
        // Creates the imported directory first so the very first write does not fail on a missing
        // parent.
        dir.mkdirs()
        val file = dir.resolve("config.yaml")
        try {
            // With append set to false, the previous config is replaced entirely, not extended.
            FileWriter(file, false).use { writer ->
                writer.write(content)
                writer.flush()
            }
            promise.resolve(true)
        } catch (exc: Exception) {
            // Any write error resolves false, so JavaScript always receives a boolean.
            return promise.resolve(false)
        }
    }

    @ReactMethod
    fun startClash(promise: Promise) {
        myModuleScope.launch {
            val context = Global.application.baseContext
            // A non-null intent means the VPN permission still has to be granted
            val intent = startClashService(context) ?: return@launch promise.resolve(true)
            try {
                // Shows the permission screen; if the user declines, resultCode is not RESULT_OK,
                // the service is not started again, and the promise resolves false.
                val result = startActivityForResult(
                    contract = ActivityResultContracts.StartActivityForResult(),
                    input = intent,
                )

                if (result.resultCode == Activity.RESULT_OK) {
                    // Second call, now that permission is granted, actually starts the service.
                    startClashService(context)
                }
                promise.resolve(result.resultCode == Activity.RESULT_OK)
            } catch (exc: Exception) {
                return@launch promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun stopClash(promise: Promise) {
        myModuleScope.launch {
            // Runs on the module scope, so stopService is called on the main thread; the promise
            // resolves true without waiting for the service to stop.
            doStopClash(promise)
        }
    }

    fun doStopClash(promise: Promise) {
        val context = Global.application.baseContext
        context.stopService(Intent(context, ClashService::class.java))
        promise.resolve(true)
    }

    @ReactMethod
    fun clashRunning(promise: Promise) {
        promise.resolve(Remote.broadcasts.clashRunning)
    }

    @ReactMethod
    fun setCurrentNodeName(name: String, promise: Promise) {
        val context = Global.application.baseContext
        // setPackage limits delivery to this app, and only receivers holding
        // RECEIVE_SELF_BROADCASTS get it; the promise resolves once the broadcast is sent, not
        // once it is handled.
        context.sendBroadcast(Intent(Intents.ACTION_CURRENT_NODE_CHANGED).putExtra("name", name)
            .setPackage(context.packageName),
            Permissions.RECEIVE_SELF_BROADCASTS)
        promise.resolve(true)
    }


    @ReactMethod
    fun downloadApk(url:String, promise: Promise) {
        val request = DownloadManager.Request(Uri.parse(url));
        val context = Global.application.baseContext
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setTitle("App更新")
        request.setDescription("正在下载新版本")
        request.setAllowedOverMetered(true)
        request.setAllowedOverRoaming(true)

        request.setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            "newApp.apk"
        )
        // Same fixed path the download writes to and the completion receiver reads from.
        val apkFile = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "newApp.apk"
        )
        // An older copy is removed so the file at this path comes from this download; a failed
        // delete is only logged and the download still goes ahead.
        if (apkFile.exists()) {
            if (!apkFile.delete()) {
                Log.e("DownloadManager", "Failed to delete existing newApp.apk")
            }
        }
        // 开始下载
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)
        val completeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only react to the download started here
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId) {
                    context.unregisterReceiver(this)
                    installApk(
                        context,
                        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "newApp.apk").absolutePath
                    )
                }
            }
        }
        // The receiver unregisters itself once its download completes.
        context.registerReceiver(
            completeReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        // Resolves as soon as the download is queued; completion and installation happen later in
        // the receiver.
        promise.resolve(true)
    }

    fun installApk(context: Context, apkPath: String) {
        val apkFile = File(apkPath)

        // A download whose signatures cannot be read or do not match is logged and never offered
        // for installation.
        if (!hasSameSigner(context, apkPath)) {
            Log.e("DownloadManager", "Downloaded package is not signed like this app")
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK is needed because the install screen is started from a non-Activity context;
        // the read grant lets the installer open the provider URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        val apkUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 7.0+ 需要使用 FileProvider
            FileProvider.getUriForFile(context, "com.valdanix.fileprovider", apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    private fun hasSameSigner(context: Context, apkPath: String): Boolean {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)?.signatures
        @Suppress("DEPRECATION")
        val own = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        // A corrupt or unparsable archive yields no signatures, so the check fails instead of
        // throwing.
        if (archive.isNullOrEmpty() || own.isNullOrEmpty()) return false
        // Compares as sets, so order is ignored: an archive signed {A} matches an app signed {A},
        // but {A, B} against {A} does not.
        return archive.toSet() == own.toSet()
    }

    override fun getName(): String {
        // JavaScript looks the module up by this name.
        return "VtxNativeModule"
    }
}

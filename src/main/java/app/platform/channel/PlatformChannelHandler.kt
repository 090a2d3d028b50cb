/*
 * Routes Flutter method-channel calls to Android platform work. The constructor's handlerKind
 * picks one group of method names, and each call's method name picks the action within that group.
 * The groups cover directory picking, app lookup, battery and notification permission, the
 * download foreground service, opening and deleting files, running commands, window brightness,
 * environment checks, and starting or stopping the Libgopeed engine. Calls that wait on a system
 * screen store their Result on MainActivity so the activity can answer it later. The rest answer
 * at once, or from a worker thread for deleteFile and exec, or hand the Result to
 * activity.openFileManager or CommandRunnable.
 */
package app.platform.channel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.MengNiang.panbaidu.DownloadForegroundService
import com.MengNiang.panbaidu.MainActivity
import com.gopeed.libgopeed.Libgopeed
import command.CommandRunnable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.net.NetworkInterface

/**
 * One instance serves only the group chosen by handlerKind, which never changes after
 * construction. All groups share the same activity, whose Result fields and request codes tie
 * deferred answers back to the call that started them.
 */
class PlatformChannelHandler(
    val activity: MainActivity,
    val handlerKind: Int,
) : MethodCallHandler {
    /**
     * The outer when picks the group and the inner when picks the method. Any handlerKind other
     * than 0 through 7 falls to the final branch, which serves start and stop. A method name the
     * group does not know is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (handlerKind) {
            0 -> when (call.method) {
                "pickDirectory" -> {
                    // The Result is stored before the picker starts so the activity can answer it
                    // when the directoryRequestCode result comes back. If the launch throws, it is
                    // answered with an error and cleared so it is not answered twice.
                    activity.directoryResult = result
                    val initialDirectory = call.argument<String>("initialDirectory")

                    try {
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                            // The persistable flag lets the caller take a persistable grant on the
                            // returned tree URI, so access can outlive the current process.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        }

                        activity.startActivityForResult(intent, activity.directoryRequestCode)
                    } catch (e: Exception) {
                        activity.directoryResult?.error("DIRECTORY_PICKER_ERROR", "Error picking directory: ${e.message}", null)
                        activity.directoryResult = null
                    }
                }

                else -> result.notImplemented()
            }

            1 -> when (call.method) {
                "isAppInstalled" -> {
                    val packageName = call.argument<String>("packageName")
                    if (packageName != null) {
                        // getPackageInfo throws when the package is not found. Any exception
                        // counts as not installed, so packages hidden by package-visibility rules
                        // also come back false.
                        val isInstalled = try {
                            activity.packageManager.getPackageInfo(packageName, 0)
                            true
                        } catch (e: Exception) {
                            false
                        }
                        result.success(isInstalled)
                    } else {
                        // A missing packageName is reported as an error, not as false, so the Dart
                        // side can tell a bad call from an absent app.
                        result.error("INVALID_ARGUMENT", "Package name is required", null)
                    }
                }

                else -> result.notImplemented()
            }

            2 -> when (call.method) {
                "requestBatteryOptimizationWhitelist" -> {
                    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

                    // The system exemption dialog is shown only when the app is not already
                    // exempt. Otherwise the call answers true at once without opening any screen.
                    if (!powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                        try {
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                data = Uri.parse("package:${activity.packageName}")
                            }
                            // The Result is parked only after startActivityForResult returns. If
                            // the launch throws, the catch answers with an error and nothing is
                            // left stored.
                            activity.startActivityForResult(intent, activity.batteryRequestCode)
                            activity.batteryResult = result
                        } catch (e: Exception) {
                            result.error("BATTERY_OPTIMIZATION_ERROR", "Failed to request battery optimization whitelist", null)
                            return
                        }
                    } else {
                        result.success(true)
                    }
                }

                "checkBatteryOptimization" -> {
                    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                    result.success(isIgnoring)
                }

                "requestNotificationPermission" -> {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On
                    // older releases no grant is needed, so both the request and the check report
                    // true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                            != android.content.pm.PackageManager.PERMISSION_GRANTED
                        ) {
                            // The Result is kept in batteryResult while the permission dialog is
                            // open, so the activity can answer it when the permissionRequestCode
                            // result arrives.
                            activity.batteryResult = result
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                activity.permissionRequestCode,
                            )
                        } else {
                            result.success(true)
                        }
                    } else {
                        result.success(true)
                    }
                }

                "checkNotificationPermission" -> {
                    val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED
                    } else {
                        true
                    }
                    result.success(hasPermission)
                }

                else -> result.notImplemented()
            }

            3 -> when (call.method) {
                "startForegroundService" -> {
                    // The action string tells DownloadForegroundService what to do. The same
                    // service class receives START_SERVICE, STOP_SERVICE and UPDATE_NOTIFICATION
                    // intents.
                    val intent = Intent(activity, DownloadForegroundService::class.java).apply {
                        action = "START_SERVICE"
                    }
                    // From API 26 (O), the start goes through
                    // NotificationChannels.startForegroundService; older releases use plain
                    // startService. The reply is true once the intent is sent, not once the
                    // service is running.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannels.startForegroundService(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                }

                "stopForegroundService" -> {
                    val intent = Intent(activity, DownloadForegroundService::class.java).apply {
                        action = "STOP_SERVICE"
                    }
                    // Stopping is requested by delivering a STOP_SERVICE intent through
                    // startService rather than calling stopService, so the request reaches the
                    // service's own command handling.
                    activity.startService(intent)
                    result.success(true)
                }

                "updateNotification" -> {
                    // Missing arguments take fixed defaults: the two built-in title and content
                    // strings, progress -1 and hasActiveDownloads false. For example, a call with
                    // only a title sends progress -1 to the service unchanged.
                    val title = call.argument<String>("title") ?: "下载助手"
                    val content = call.argument<String>("content") ?: "下载服务运行中"
                    val progress = call.argument<Int>("progress") ?: -1
                    val hasActiveDownloads = call.argument<Boolean>("hasActiveDownloads") ?: false

                    val intent = Intent(activity, DownloadForegroundService::class.java).apply {
                        action = "UPDATE_NOTIFICATION"
                        putExtra("title", title)
                        putExtra("content", content)
                        putExtra("progress", progress)
                        putExtra("hasActiveDownloads", hasActiveDownloads)
                    }
                    activity.startService(intent)
                    result.success(true)
                }

                else -> result.notImplemented()
            }

            4 -> when (call.method) {
                "openFileWithChooser" -> {
                    val path = call.argument<String>("path")
                    val mimeType = call.argument<String>("mimeType")
                    // Only a missing path is an error. A file that does not exist, no app able to
                    // view it, or any exception all answer false.
                    if (path != null) {
                        try {
                            val file = File(path)
                            if (file.exists()) {
                                // The authority must match the FileProvider declared for
                                // packageName plus ".fileprovider". getUriForFile throws for a
                                // file outside the provider's configured paths, and that throw
                                // lands in the catch below as false.
                                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, mimeType ?: "*/*")
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    // NEW_TASK is set on both the inner intent and the chooser so
                                    // the launch also works when started outside an activity task.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                val chooserIntent = Intent.createChooser(intent, "选择应用打开")
                                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // The inner view intent is resolved rather than the chooser,
                                // because the system chooser itself always resolves. This makes
                                // the call answer false when no app can open the MIME type.
                                if (intent.resolveActivity(activity.packageManager) != null) {
                                    activity.startActivity(chooserIntent)
                                    result.success(true)
                                } else {
                                    result.success(false)
                                }
                            } else {
                                result.success(false)
                            }
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "File path is required", null)
                    }
                }

                "openFolder" -> {
                    // Up to three ways are tried in order: a view intent with the resource/folder
                    // type, then a GET_CONTENT picker, then activity.openFileManager. The first
                    // two swallow their own exceptions so the next one still runs.
                    val path = call.argument<String>("path")
                    if (path != null) {
                        try {
                            try {
                                val folder = File(path)
                                // A folder outside the provider's paths makes getUriForFile throw.
                                // That exception is swallowed, so the next attempt runs.
                                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", folder)
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, "resource/folder")
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                if (intent.resolveActivity(activity.packageManager) != null) {
                                    activity.startActivity(intent)
                                    result.success(true)
                                    // The return stops the later fallbacks from running after the
                                    // Result has already been answered.
                                    return
                                }
                            } catch (e: Exception) {
                            }

                            try {
                                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                    type = "*/*"
                                    addCategory(Intent.CATEGORY_OPENABLE)

                                    // The extra key is the same string as
                                    // DocumentsContract.EXTRA_INITIAL_URI, and a file URI for the
                                    // path is passed as its value.
                                    putExtra("android.provider.extra.INITIAL_URI", Uri.fromFile(File(path)))
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }

                                if (intent.resolveActivity(activity.packageManager) != null) {
                                    activity.startActivity(intent)
                                    result.success(true)
                                    return
                                }
                            } catch (e: Exception) {
                            }

                            // From here on, answering the Result is openFileManager's job. The
                            // outer catch covers only an exception it throws.
                            activity.openFileManager(path, result)
                        } catch (e: Exception) {
                            result.error("OPEN_FOLDER_ERROR", "打开文件夹失败: ${e.message}", null)
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "Folder path is required", null)
                    }
                }

                "openSystemFileManager" -> {
                    val path = call.argument<String>("path")
                    if (path != null) {
                        // The path goes straight to openFileManager without the intent attempts
                        // that openFolder makes first.
                        activity.openFileManager(path, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "Folder path is required", null)
                    }
                }

                "deleteFile" -> {
                    val path = call.argument<String>("path")
                    if (path != null) {
                        // The deletion, which may wait for su, runs on a worker thread and
                        // answers on the main thread, so the UI never waits for it.
                        Thread {
                            val success = try {
                                val file = File(path)
                                // A path that does not exist answers false without trying any
                                // deletion.
                                if (file.exists()) {
                                    // Granting write and read on the file and write and execute on
                                    // its parent is attempted before deleting. Failures here are
                                    // ignored, since the deletes below decide the answer.
                                    if (!file.canWrite()) {
                                        try {
                                            file.setWritable(true)
                                            file.setReadable(true)
                                            file.parentFile?.let { parent ->
                                                parent.setWritable(true)
                                                parent.setExecutable(true)
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }

                                    // The three attempts are tried in order, and each later one
                                    // runs only when the earlier one failed. File.delete comes
                                    // first, then rm run as the app, then rm run through su.
                                    if (file.delete()) {
                                        true
                                    } else {
                                        try {
                                            // The array form of exec runs rm with the path as a
                                            // single argument and no shell, so the path needs no
                                            // quoting here.
                                            val process = Runtime.getRuntime().exec(arrayOf("rm", "-f", path))
                                            // waitFor blocks the worker thread until the process
                                            // exits.
                                            process.waitFor() == 0
                                        } catch (e: Exception) {
                                            // Because of the ||, the su attempt runs only when the
                                            // plain rm exited non-zero or threw. A zero exit from
                                            // either command counts as success.
                                            false
                                        } || try {
                                            // Single-quote the path so the shell does not interpret it
                                            val quotedPath = "'" + path.replace("'", "'\\''") + "'"
                                            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "rm -f $quotedPath"))
                                            process.waitFor() == 0
                                        } catch (e: Exception) {
                                            false
                                        }
                                    }
                                } else {
                                    false
                                }
                            } catch (e: Exception) {
                                false
                            }
                            // Flutter requires method-channel replies on the platform thread, so
                            // the outcome is posted back with runOnUiThread.
                            activity.runOnUiThread { result.success(success) }
                        }.start()
                    } else {
                        result.error("INVALID_ARGUMENT", "File path is required", null)
                    }
                }

                else -> result.notImplemented()
            }

            5 -> when (call.method) {
                "exec" -> {
                    val command = call.argument<List<String>>("command")
                    // An empty command list is rejected the same way as a missing one.
                    if (command != null && command.isNotEmpty()) {
                        try {
                            // CommandRunnable receives the Result and runs on its own thread, so
                            // answering is left to it. Only a failure to start the thread is
                            // answered here.
                            Thread(CommandRunnable(activity, command, result, 4)).start()
                        } catch (e: Exception) {
                            result.error("START_ERROR", "Failed to start command: ${e.message}", null)
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "Command is required", null)
                    }
                }

                else -> result.notImplemented()
            }

            6 -> when (call.method) {
                "setBrightness" -> {
                    val brightnessDouble = call.argument<Double>("brightness")
                    if (brightnessDouble != null) {
                        val brightness = brightnessDouble.toFloat()

                        try {
                            val layoutParams = activity.window.attributes

                            // Values outside 0 to 1 are clamped, so 1.3 becomes 1.0 and -0.2
                            // becomes 0.0. The change affects only this window, not the system
                            // setting.
                            layoutParams.screenBrightness = when {
                                brightness < 0 -> 0.0f
                                brightness > 1 -> 1.0f
                                else -> brightness
                            }
                            // The attributes are assigned back because changing the fetched
                            // LayoutParams alone does not update the window.
                            activity.window.attributes = layoutParams
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("BRIGHTNESS_ERROR", "Failed to set brightness: ${e.message}", null)
                        }
                    } else {
                        result.error("INVALID_ARGUMENT", "Brightness value is required", null)
                    }
                }

                "getBrightness" -> {
                    try {
                        val layoutParams = activity.window.attributes
                        // A negative screenBrightness means the window has no override, so the
                        // system setting is read instead. Its 0 to 255 value is scaled, so 128
                        // gives about 0.502. If the setting cannot be read, the answer is 0.5.
                        val brightness = if (layoutParams.screenBrightness < 0) {
                            try {
                                val systemBrightness = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                                systemBrightness / 255.0f
                            } catch (e: Exception) {
                                0.5f
                            }
                        } else {
                            layoutParams.screenBrightness
                        }
                        result.success(brightness.toDouble())
                    } catch (e: Exception) {
                        result.error("BRIGHTNESS_ERROR", "Failed to get brightness: ${e.message}", null)
                    }
                }

                else -> result.notImplemented()
            }

            // Every environment check lives in runSecurityCheck, which answers the Result itself.
            7 -> runSecurityCheck(call, result)

            else -> when (call.method) {
                "start" -> {
                    // cfg is passed on even when null. The value Libgopeed.start returns is sent
                    // back to Dart as the port.
                    val cfg = call.argument<String>("cfg")
                    try {
                        val port = Libgopeed.start(cfg)
                        result.success(port)
                    } catch (e: Exception) {
                        // The error message is the exception's message, which can be null.
                        result.error("ERROR", e.message, null)
                    }
                }

                "stop" -> {
                    try {
                        Libgopeed.stop()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("ERROR", e.message, null)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Each check gathers findings into a fresh map or list and answers with a map holding a
     * boolean and those details. An exception while building the answer becomes a check-specific
     * error code.
     */
    private fun runSecurityCheck(call: MethodCall, result: Result) {
        when (call.method) {
            "checkVPN" -> {
                try {
                    val vpnInfo = mutableMapOf<String, Any>()
                    var hasVPN = false
                    try {
                        // Interface names are lowercased and matched by substring, so tun0 or ppp0
                        // both count. The loop stops at the first match, so vpnInfo names only one
                        // interface.
                        val interfaces = NetworkInterface.getNetworkInterfaces()
                        if (interfaces != null) {
                            while (interfaces.hasMoreElements()) {
                                val networkInterface = interfaces.nextElement()
                                // An interface with no name becomes an empty string and never
                                // matches.
                                val interfaceName = networkInterface.name?.lowercase() ?: ""

                                if (interfaceName.contains("tun") || interfaceName.contains("tap") ||
                                    interfaceName.contains("ppp") || interfaceName.contains("vpn") ||
                                    interfaceName.contains("ipsec")
                                ) {
                                    hasVPN = true
                                    vpnInfo["interface"] = networkInterface.name ?: "Unknown"
                                    vpnInfo["display_name"] = networkInterface.displayName ?: "Unknown"
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        // Each network's capabilities are checked for the VPN transport. The loop
                        // stops at the first VPN found, and networks with no capabilities are
                        // skipped.
                        val networks = connectivityManager.allNetworks

                        for (network in networks) {
                            val capabilities = connectivityManager.getNetworkCapabilities(network)
                            if (capabilities != null) {
                                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    hasVPN = true
                                    try {
                                        vpnInfo["transport_type"] = "VPN"
                                    } catch (ex: Exception) {
                                    }
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        // System.getProperty reads Java system properties of this process, not the
                        // device's system properties.
                        val vpnStatusProperty = System.getProperty("vpn.status")
                        if (vpnStatusProperty != null && vpnStatusProperty.equals("connected", ignoreCase = true)) {
                            hasVPN = true
                            try {
                                vpnInfo["system_property"] = vpnStatusProperty
                            } catch (ex: Exception) {
                            }
                        }
                    } catch (e: Exception) {
                    }

                    // hasVPN is true if any of the three probes matched. vpnInfo can hold keys
                    // from several probes, for example interface and transport_type together.
                    result.success(mapOf("hasVPN" to hasVPN, "vpnInfo" to vpnInfo))
                } catch (e: Exception) {
                    result.error("VPN_CHECK_ERROR", "Failed to check VPN: ${e.message}", null)
                }
            }

            "checkProxy" -> {
                try {
                    val proxyInfo = mutableMapOf<String, Any>()
                    var hasProxy = false

                    val proxyHost = System.getProperty("http.proxyHost")
                    val proxyPort = System.getProperty("http.proxyPort")
                    if (proxyHost != null && proxyHost.isNotEmpty()) {
                        hasProxy = true
                        proxyInfo["system_proxy"] = "$proxyHost:$proxyPort"
                    }

                    try {
                        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        wifiManager.connectionInfo
                    } catch (e: Exception) {
                    }

                    result.success(mapOf("hasProxy" to hasProxy, "proxyInfo" to proxyInfo))
                } catch (e: Exception) {
                    result.error("PROXY_CHECK_ERROR", "Failed to check proxy: ${e.message}", null)
                }
            }

            "checkSuspiciousApps" -> {
                try {
                    val suspiciousApps = mutableListOf<String>()
                    val suspiciousPackages = arrayOf(
                        "com.guoshi.httpcanary",
                        "com.guoshi.httpcanary.premium",
                        "com.egorovandreyrm.pcapremote",
                        "com.minhui.networkcapture",
                        "com.packagesniffer.frtparlak",
                        "com.emanuelef.remote_capture",
                        "jp.co.taosoftware.android.packetcapture",
                    )

                    // Each listed package that getPackageInfo finds is added. The boolean is true
                    // when at least one was found, and the list names all of them.
                    for (packageName in suspiciousPackages) {
                        try {
                            activity.packageManager.getPackageInfo(packageName, 0)
                            suspiciousApps.add(packageName)
                        } catch (e: Exception) {
                        }
                    }

                    result.success(mapOf("hasSuspiciousApps" to suspiciousApps.isNotEmpty(), "suspiciousApps" to suspiciousApps))
                } catch (e: Exception) {
                    result.error("SUSPICIOUS_APPS_CHECK_ERROR", "Failed to check suspicious apps: ${e.message}", null)
                }
            }

            "checkDebugger" -> {
                try {
                    val debugInfo = mutableListOf<String>()
                    var hasDebugger = false

                    // The two debugger checks are independent, so both messages can appear in
                    // debugInfo together.
                    if (android.os.Debug.isDebuggerConnected()) {
                        hasDebugger = true
                        debugInfo.add("Debugger connected")
                    }

                    if (android.os.Debug.waitingForDebugger()) {
                        hasDebugger = true
                        debugInfo.add("Waiting for debugger")
                    }

                    result.success(mapOf("hasDebugger" to hasDebugger, "debugInfo" to debugInfo))
                } catch (e: Exception) {
                    result.error("DEBUG_CHECK_ERROR", "Failed to check debugger: ${e.message}", null)
                }
            }

            "checkRoot" -> {
                try {
                    val rootIndicators = mutableListOf<String>()
                    var isRooted = false

                    val rootPaths = arrayOf(
                        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                        "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
                    )

                    // Every path is checked, with no early exit, so rootInfo lists each su
                    // location found.
                    for (path in rootPaths) {
                        if (File(path).exists()) {
                            isRooted = true
                            rootIndicators.add(path)
                        }
                    }

                    val rootApps = arrayOf(
                        "com.noshufou.android.su", "com.noshufou.android.su.elite",
                        "eu.chainfire.supersu", "com.koushikdutta.superuser",
                        "com.thirdparty.superuser", "com.yellowes.su",
                    )

                    // Packages found are recorded with a "Root app: " prefix, which separates them
                    // from the bare file paths in the same list.
                    for (packageName in rootApps) {
                        try {
                            activity.packageManager.getPackageInfo(packageName, 0)
                            isRooted = true
                            try {
                                rootIndicators.add("Root app: $packageName")
                            } catch (ex: Exception) {
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // The answer holds isRooted, which is true if any path or package matched, and
                    // rootInfo, which lists every match in the order checked.
                    result.success(mapOf("isRooted" to isRooted, "rootInfo" to rootIndicators))
                } catch (e: Exception) {
                    result.error("ROOT_CHECK_ERROR", "Failed to check root: ${e.message}", null)
                }
            }

            else -> result.notImplemented()
        }
    }
}

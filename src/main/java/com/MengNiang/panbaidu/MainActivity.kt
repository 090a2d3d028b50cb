/*
 * Connects the Flutter engine to the device. When the engine is configured, each name in CHANNELS
 * gets a MethodChannel whose handler is a PlatformChannelHandler built with this activity and that
 * name's index. A call that opens a system screen leaves its Result in directoryResult or
 * batteryResult. The matching reply callback then answers that Result exactly once and clears the
 * field, so a late or repeated reply answers nothing. openFileManager, by contrast, answers its
 * Result straight away.
 */
package com.MengNiang.panbaidu

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.PowerManager
import android.provider.DocumentsContract
import app.platform.channel.PlatformChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Registers one channel a handler kind, and answers the results that the handler leaves here while a
 * system screen (the directory picker, the battery settings, the permission dialog) is open.
 */
class MainActivity : FlutterActivity() {
    var directoryResult: MethodChannel.Result? = null
    /**
     * This field is shared by two replies: the battery settings screen (through onActivityResult)
     * and the permission dialog (through onRequestPermissionsResult) both answer it.
     */
    var batteryResult: MethodChannel.Result? = null
    /**
     * The three request codes must differ, since the codes alone decide which pending Result a
     * reply goes to.
     */
    val directoryRequestCode = 1001
    val batteryRequestCode = 1002
    val permissionRequestCode = 1003

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The kind is the name's index in CHANNELS, so "directory_picker" gets 0 and
        // "download_engine" gets 8; reordering CHANNELS changes what each channel does.
        CHANNELS.forEachIndexed { kind, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
                .setMethodCallHandler(PlatformChannelHandler(this, kind))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            directoryRequestCode -> {
                // A cancelled pick, or an OK reply without data, gives null, and the call is
                // answered with success(null) rather than an error.
                val uri = if (resultCode == RESULT_OK) data?.data else null
                uri?.let {
                    // Makes read and write access to the picked tree outlast this activity, so the
                    // path can still be used after a restart.
                    contentResolver.takePersistableUriPermission(
                        it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }
                // The field is cleared after answering so a second reply with this code finds
                // nothing to answer.
                directoryResult?.success(uri?.toString())
                directoryResult = null
            }

            batteryRequestCode -> {
                // The resultCode is ignored; the answer is whether the app is exempt now, so
                // cancelling the screen while already exempt still gives true.
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                batteryResult?.success(powerManager.isIgnoringBatteryOptimizations(packageName))
                batteryResult = null
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Only the first permission's grant decides the answer; an empty grantResults, as when
            // the dialog is interrupted, counts as false.
            batteryResult?.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            batteryResult = null
        }
    }

    /** Opens the device's file manager at the folder: true when one was started, false when none handles it. */
    fun openFileManager(path: String, result: MethodChannel.Result) {
        try {
            // For example, "/storage/emulated/0/Download" with that storage root gives "Download",
            // which becomes the document id "primary:Download".
            val relative = path.removePrefix(Environment.getExternalStorageDirectory().path).trim('/')
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_DOCUMENTS, "primary:$relative"),
                    DocumentsContract.Document.MIME_TYPE_DIR,
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // resolveActivity is null when no installed app views a directory, so the call answers
            // false instead of letting startActivity throw.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                result.success(true)
            } else {
                result.success(false)
            }
        } catch (e: Exception) {
            // Any exception is turned into an error answer, so the Result is answered exactly once
            // on every path.
            result.error("OPEN_FILE_MANAGER_ERROR", "打开文件管理器失败: ${e.message}", null)
        }
    }

    companion object {
        /** Channel names, in the order of PlatformChannelHandler's kinds. */
        val CHANNELS = listOf(
            "directory_picker", "app_checker", "permissions", "foreground_service", "file_operations",
            "command_executor", "brightness", "security_check", "download_engine",
        )
        private const val EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents"
    }
}

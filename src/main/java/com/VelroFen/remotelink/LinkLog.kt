package com.VelroFen.remotelink

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Mirrors log lines to logcat (tag RemoteLinkLog) and appends them with a
 * timestamp to remote_link.log in app storage. When the file grows past
 * 64 kB it is moved to remote_link.log.1 and a new file is started.
 */
object LinkLog {
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private const val MAX_BYTES = 64 * 1024L
    @Volatile private var file: File? = null

    /** Point the logger at its file. */
    fun init(context: Context) {
        if (file == null) {
            file = File(context.applicationContext.filesDir, "remote_link.log")
        }
    }

    /** Mirror to logcat, append to file. Safe before init(): logcat only. */
    @Synchronized
    fun log(msg: String) {
        Log.i("RemoteLinkLog", msg)
        val f = file ?: return
        try {
            // Checked before appending, so the file can pass 64 kB by one line; only one older
            // file is kept.
            if (f.length() > MAX_BYTES) {
                val old = File(f.path + ".1")
                old.delete()
                f.renameTo(old)
            }
            f.appendText("${fmt.format(Date())} $msg\n")
        } catch (e: Exception) {
            // File errors are ignored; the logcat line has already been written.
        }
    }
}

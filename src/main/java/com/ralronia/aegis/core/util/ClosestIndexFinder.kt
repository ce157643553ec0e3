package com.ralronia.aegis.core.util

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import com.google.android.exoplayer2.ExoPlayerLibraryInfo
import com.google.android.gms.cast.framework.CastContext
import com.ralronia.aegis.R
import java.util.Locale
import kotlin.math.abs

/**
 * Small helpers of the player's views.
 */
class ClosestIndexFinder {
    companion object {
        /**
         * The index of the value closest to the target (the first of equals); -1 for no values.
         */
        fun find(values: FloatArray, target: Float): Int {
            var best = -1
            for (i in values.indices) {
                if (best < 0 || abs(values[i] - target) < abs(values[best] - target)) best = i
            }
            return best
        }

        /**
         * Milliseconds as m:ss, or h:mm:ss from an hour on.
         */
        fun formatTime(millis: Int): String {
            val seconds = millis.coerceAtLeast(0) / 1000
            return if (seconds >= 3600) String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            else String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
        }

        /**
         * The size of a stream of the given bitrate (bits per second) over the given length (ms).
         */
        fun formatSize(context: Context?, bitrate: Int, lengthMillis: Long): String {
            val bytes = bitrate.toLong() * lengthMillis / 8000
            return if (context != null) Formatter.formatShortFileSize(context, bytes) else "$bytes B"
        }

        fun showAboutPlayer(context: Context) {
            AlertDialog.Builder(context)
                .setTitle(R.string.vdo_about_player)
                .setMessage(context.getString(R.string.vdo_about_player_text, ExoPlayerLibraryInfo.VERSION))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /**
         * Opens the user's mail app with a feedback message that names the video's otp and
         * playbackInfo and the device.
         */
        fun sendFeedback(context: Context, otp: String?, playbackInfo: String?) {
            val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.vdo_feedback_subject))
                .putExtra(Intent.EXTRA_TEXT, "otp: $otp\nplaybackInfo: $playbackInfo\ndevice: ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n\n")
            context.startActivity(Intent.createChooser(mail, context.getString(R.string.vdo_feedback)))
        }

        /**
         * Whether Cast can be used here: a CastContext can be had.
         */
        fun isCastSupported(context: Context): Boolean {
            return try {
                CastContext.getSharedInstance(context)
                true
            } catch (e: RuntimeException) {
                false
            }
        }
    }
}

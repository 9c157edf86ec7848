/*
 * Carries playback settings for a MediaPlayer and applies its usage and content type to it, as
 * audio attributes on Lollipop and later or as a legacy stream type on older releases.
 */
package app.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build

@SuppressLint("InlinedApi")
data class AudioContextAndroid(
    val isSpeakerphoneOn: Boolean = false,
    val stayAwake: Boolean = false,
    val contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC,
    val usageType: Int = AudioAttributes.USAGE_MEDIA,
    val audioFocus: Int? = null,
) {
    fun getAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(usageType)
            .setContentType(contentType)
            .build()
    }

    // Legacy stream type used where audio attributes are not supported
    private fun getStreamType(): Int {
        // Only ringtone and voice-communication usages get their own streams; any other usage,
        // including the default USAGE_MEDIA, plays on STREAM_MUSIC.
        return when (usageType) {
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE -> AudioManager.STREAM_RING
            AudioAttributes.USAGE_VOICE_COMMUNICATION -> AudioManager.STREAM_VOICE_CALL
            else -> AudioManager.STREAM_MUSIC
        }
    }

    fun applyTo(player: MediaPlayer) {
        // Below Lollipop the content type is dropped, because only the usage is mapped to a stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes())
        } else {
            player.setAudioStreamType(getStreamType())
        }
    }
}

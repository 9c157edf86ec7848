/*
 * Checks AudioContextAndroid's default media usage and music content type, then applies a
 * notification-ringtone configuration to a MediaPlayer.
 */
package app.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** `AudioContextAndroid` (job 32). */
@RunWith(RobolectricTestRunner::class)
class AudioContextAndroidTest {
    @Test
    fun audioAttributesAreBuiltAndAppliedToAPlayer() {
        val defaults = AudioContextAndroid().getAudioAttributes()
        assertEquals(listOf(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC),
            listOf(defaults.usage, defaults.contentType))
        val ringtone = AudioContextAndroid(usageType = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
            contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION)
        val player = MediaPlayer()
        ringtone.applyTo(player)
        // Robolectric's player shadow keeps the attributes that applyTo set, and they must equal a
        // fresh getAudioAttributes result.
        assertEquals(ringtone.getAudioAttributes(), shadowOf(player).audioAttributes)
    }
}

/*
 * Plays looping background music and a tap sound, and triggers short vibrations, each gated by
 * user settings read from Repository at call time. The music player is rebuilt on each start and
 * released on stop. The tap player must be created by initSound before soundPlay, and the public
 * vibrator field must be assigned before vibrate is called.
 */
package com.taltatec.annu.tools

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.taltatec.annu.R
import com.taltatec.annu.models.Repository

class Media(private val context: Context) {

    private var mediaPlayerMusic: MediaPlayer? = null
    private var mediaPlayerSound: MediaPlayer? = null
    var vibrator: Vibrator? = null

    fun updateMusic() {
        val userSettings = Repository.getInstance().userSettings
        if (userSettings.isMusic)
            startMusic()
        else
            stopMusic()
    }

    private fun startMusic() {
        // Releasing any existing player first means repeated updateMusic calls never leave two
        // looping tracks running.
        stopMusic()
        mediaPlayerMusic = MediaPlayer.create(context, R.raw.music)
        mediaPlayerMusic!!.isLooping = true
        mediaPlayerMusic!!.start()
    }

    fun stopMusic() {
        if(mediaPlayerMusic != null) {
            try {
                mediaPlayerMusic!!.release()
                mediaPlayerMusic = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun soundPlay() {
        val userSettings = Repository.getInstance().userSettings
        if (userSettings.isSound) {
            // Precondition: initSound must have run since the last releaseSound, otherwise the
            // non-null assertion throws.
            mediaPlayerSound!!.start()
        }
    }

    fun initSound() {
        releaseSound()
        mediaPlayerSound = MediaPlayer.create(context, R.raw.tap)
    }

    fun releaseSound() {
        if(mediaPlayerSound != null) {
            try {
                mediaPlayerSound!!.release()
                mediaPlayerSound = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    fun vibrate() {
        if (vibrator!!.hasVibrator()) {
            val userSettings = Repository.getInstance().userSettings
            if (userSettings.isVibro) {
                // API 26 and later take a VibrationEffect; older versions use the millisecond
                // overload; both vibrate for 100 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator!!.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator!!.vibrate(100)
                }
            }
        }
    }

}

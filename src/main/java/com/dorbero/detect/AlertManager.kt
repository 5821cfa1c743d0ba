/*
 * Gives the app its alert feedback: vibrate maps an attack severity to a fixed on/off vibration
 * pattern and plays it once, choosing the vibrator and waveform API by SDK level. playAlarm starts
 * a bundled sound on the IO dispatcher. A private synthesizer turns a list of tone segments into
 * 16-bit mono PCM and streams it through an AudioTrack. The object keeps no mutable state, so its
 * calls need no order, and its failures are logged rather than thrown.
 */
package com.dorbero.detect

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.sin

private const val TAG = "AlertManager"

/**
 * AlertManager
 *
 *   vibrate()   — severity-dependent vibration pattern
 *   playAlarm() — plays the alarm sound
 */
object AlertManager {

    /**
     * Samples per second for the synthesized tone; it sets both each segment's sample count and
     * the per-sample phase step.
     */
    private const val SAMPLE_RATE = 44100

    // ── Vibration ─────────────────────────────────────────────────────────────

    fun vibrate(context: Context, severity: PacketParser.AttackSeverity) {
        val vib     = getVibrator(context) ?: return
        // Timings alternate off and on in ms, starting with a 0 ms off delay; CRITICAL sums to 960
        // ms (0+200+80+200+80+400) and ends on its longest pulse, while LOW is a single 40 ms
        // buzz.
        val pattern = when (severity) {
            PacketParser.AttackSeverity.CRITICAL -> longArrayOf(0,  200, 80,  200, 80, 400)
            PacketParser.AttackSeverity.HIGH     -> longArrayOf(0,  150, 100, 150, 100, 150)
            PacketParser.AttackSeverity.MEDIUM   -> longArrayOf(0,   80,  60,  80)
            PacketParser.AttackSeverity.LOW      -> longArrayOf(0,   40)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The amplitude array needs one entry per timing; the off entries (even indices) get
            // amplitude 0.
            val amps = pattern.mapIndexed { i, _ -> if (i % 2 == 0) 0 else VibrationEffect.DEFAULT_AMPLITUDE }
                .toIntArray()
            // A repeat index of -1 plays the waveform once instead of looping.
            vib.vibrate(VibrationEffect.createWaveform(pattern, amps, -1))
        } else {
            @Suppress("DEPRECATION") vib.vibrate(pattern, -1)
        }
    }

    /**
     * Returns null instead of throwing; a missing service fails the cast and is caught here, so
     * vibrate then does nothing.
     */
    private fun getVibrator(context: Context): Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as VibratorManager
            mgr.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    } catch (e: Exception) { Log.w(TAG, "Vibrator unavailable: ${e.message}"); null }

    // ── Full alarm ────────────────────────────────────────────────────────────

    /**
     * Plays R.raw.alarm via MediaPlayer.
     */
    suspend fun playAlarm(context: Context, severity: PacketParser.AttackSeverity) =
        withContext(Dispatchers.IO) {
            try {
                val mp = MediaPlayer.create(context, R.raw.alarm)
                // start returns at once, so the coroutine finishes while the sound is still
                // playing; the player frees itself when playback completes.
                mp.setOnCompletionListener { it.release() }
                mp.start()
            } catch (e: Exception) {
                Log.e(TAG, "playAlarm failed: ${e.message}")
            }
        }

    // ── Synthesized tone ──────────────────────────────────────────────────────
    // Odd harmonics with a slight downward pitch sweep and an attack/release envelope.
    private fun playTone(segs: List<ToneSegment>) {
        val attr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val fmt = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        val bufSize = AudioTrack.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(attr).setAudioFormat(fmt)
            .setBufferSizeInBytes(bufSize).setTransferMode(AudioTrack.MODE_STREAM).build()
        track.play()
        var phase = 0.0
        for (seg in segs) {
            // Example: a 300 ms segment gives 300 * 44100 / 1000 = 13230 samples.
            val n      = (seg.durationMs * SAMPLE_RATE / 1000.0).toInt()
            val buf    = ShortArray(n)
            val delta  = 2.0 * kotlin.math.PI * seg.hz / SAMPLE_RATE
            for (i in 0 until n) {
                val t    = i.toDouble() / n
                // Ramps up over the first 5% and fades linearly over the last 20% (t = 0.9 gives
                // 0.5), so every segment starts and ends at silence.
                val env  = when { t < 0.05 -> t / 0.05; t > 0.80 -> (1.0 - t) / 0.20; else -> 1.0 }
                // The phase step shrinks to 92% by the segment's end, so an 880 Hz segment slides
                // down to about 810 Hz.
                val dep  = delta * (1.0 - t * 0.08)
                // phase carries over from one segment to the next, so the waveform has no jump at
                // a boundary.
                phase   += dep
                val wave = (sin(phase)*0.6 + sin(phase*3)*0.3 + sin(phase*5)*0.15)
                    .coerceIn(-1.0, 1.0) * env * seg.volume
                buf[i]   = (wave * Short.MAX_VALUE).toInt().toShort()
            }
            // In stream mode this short-array write blocks until the samples are queued, so
            // segments play back to back.
            track.write(buf, 0, n)
        }
        Thread.sleep(50)
        track.stop(); track.release()
    }

    private data class ToneSegment(val hz: Double, val durationMs: Int, val volume: Float)
}

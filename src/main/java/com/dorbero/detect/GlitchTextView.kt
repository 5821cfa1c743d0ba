/*
 * Draws a text view with a recurring glitch effect. While the view is attached, a runnable on the
 * main-thread handler starts a burst every 2–6 s. Each burst posts seven steps 40 ms apart that
 * re-roll the colour offsets and turn glitchActive on; the last step turns it off and clears the
 * slices. onDraw reads these fields and draws the text either normally or as a cyan copy and a red
 * copy pushed apart, plus a sliced copy. Detaching removes every pending callback, which stops
 * both the schedule and any burst still running.
 */
package com.dorbero.detect

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.random.Random

class GlitchTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var chromaticOffsetX = 0f
    private var chromaticOffsetY = 0f
    private var glitchActive = false
    private var glitchPhase = 0
    private var numSlices = 0
    private val handler = Handler(Looper.getMainLooper())
    private val rng = Random.Default
    private var sliceOffsets = FloatArray(0)
    private val paintRed = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD) }
    private val paintCyan = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD) }
    /**
     * SRC_IN keeps only the pixels where glyphs were drawn and paints them a translucent colour
     * (alpha 120 of 255), so the overlapping passes stay visible.
     */
    private val tintCyan = PorterDuffColorFilter(Color.argb(120, 0, 255, 255), PorterDuff.Mode.SRC_IN)
    private val tintRed = PorterDuffColorFilter(Color.argb(120, 255, 0, 60), PorterDuff.Mode.SRC_IN)

    // Starts a glitch burst and reschedules itself every 2–6 s while attached
    private val triggerRunnable = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow) return
            startGlitchSequence()
            // nextLong(4000) yields 0–3999, so the next burst comes 2000–5999 ms later.
            val nextDelay = rng.nextLong(4000L) + 2000L
            handler.postDelayed(this, nextDelay)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The first burst comes within 1.5 s of attaching.
        handler.postDelayed(triggerRunnable, rng.nextLong(1500L))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacksAndMessages(null)
        glitchActive = false
    }

    private fun startGlitchSequence() {
        // Skipped until the view has been laid out with a nonzero height.
        height.takeIf { it > 0 }?.let {
            // The upper bound is exclusive, so there are 3 to 6 slices, each shifted by up to ±9
            // px.
            numSlices = rng.nextInt(3, 7)
            sliceOffsets = FloatArray(numSlices) { (rng.nextFloat() - 0.5f) * 18f }
            val phases = longArrayOf(0, 40, 80, 120, 160, 200, 240)
            // Every phase re-rolls the chromatic offset; the last one ends the glitch
            phases.forEachIndexed { i, delay ->
                handler.postDelayed({
                    glitchPhase = i
                    // Offsets fall in [-3, 3) px horizontally and [-1, 1) px vertically; onDraw
                    // scales x by 1.2.
                    chromaticOffsetX = (rng.nextFloat() - 0.5f) * 6f
                    chromaticOffsetY = (rng.nextFloat() - 0.5f) * 2f
                    if (i < phases.size - 1) {
                        glitchActive = true
                    } else {
                        glitchActive = false
                        sliceOffsets = FloatArray(0)
                        translationX = 0f
                        alpha = 1f
                    }
                    invalidate()
                }, delay)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (!glitchActive) {
            super.onDraw(canvas)
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        // The three passes go into one offscreen layer, which the final restore composites.
        canvas.saveLayerAlpha(0f, 0f, w, h, 255)

        // Cyan channel shifted one way
        canvas.save()
        canvas.translate(-chromaticOffsetX * 1.2f, chromaticOffsetY)
        // super.onDraw resets paint's colour to the text colour, so each pass is tinted by a colour
        // filter instead; it is cleared before the last pass.
        paint.colorFilter = tintCyan
        super.onDraw(canvas)
        canvas.restore()

        // Red channel shifted the other way
        canvas.save()
        canvas.translate(chromaticOffsetX * 1.2f, -chromaticOffsetY)
        paint.colorFilter = tintRed
        super.onDraw(canvas)
        canvas.restore()

        paint.colorFilter = null
        if (sliceOffsets.isNotEmpty() && h > 0f) {
            // Horizontal slices, each displaced by its own offset
            val sliceH = h / numSlices
            for (i in 0 until numSlices) {
                canvas.save()
                canvas.clipRect(0f, i * sliceH, w, (i + 1) * sliceH)
                canvas.translate(sliceOffsets.getOrElse(i) { 0f }, 0f)
                super.onDraw(canvas)
                canvas.restore()
            }
        } else {
            super.onDraw(canvas)
        }
        canvas.restore()
    }
}

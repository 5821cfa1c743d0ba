package com.dorbero.detect

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Draws thin horizontal scan lines over the whole main screen. It never takes a touch, so taps
 * reach the views under it.
 */
class ScanlineOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.scanline_tint)
        strokeWidth = density
    }
    // One line every 3 dp.
    private val spacing = 3f * density

    override fun onDraw(canvas: Canvas) {
        var y = 0f
        while (y < height) {
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
            y += spacing
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = false
}

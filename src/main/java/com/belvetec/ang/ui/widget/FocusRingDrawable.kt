package com.belvetec.ang.ui.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** A rounded ring drawn just inside its bounds, for the d-pad focus overlay. */
class FocusRingDrawable(color: Int, density: Float) : Drawable() {
    private val strokeWidth = RING_WIDTH_DP * density
    private val cornerRadius = CORNER_RADIUS_DP * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = color
        strokeWidth = this@FocusRingDrawable.strokeWidth
    }
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val inset = strokeWidth / 2
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val RING_WIDTH_DP = 3f
        const val CORNER_RADIUS_DP = 12f
    }
}

/*
 * Draws a filled ring segment that starts at the top and grows counterclockwise by a given angle,
 * serving as the ring the ball orbits. update sets the angle and updateColor sets the paint from a
 * colour resource, and each asks for a redraw. onDraw cuts an inner circle out of a pie-shaped
 * wedge, so only a band remains.
 */
package com.ma.loader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.util.AttributeSet
import android.view.View

class Ring : View {
    var START_ANGLE = 0f
    var SWEEP_ANGLE = 0f
    /**
     * Only the constructor that takes attributes creates this paint, which is the one used when
     * the view is inflated from XML.
     */
    var foregroundPaint: Paint? = null
    private var clipPath: Path? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        foregroundPaint = Paint()
        foregroundPaint!!.color = Color.BLACK
        foregroundPaint!!.style = Paint.Style.FILL
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The smaller side is the diameter of a centered square.
        val diameter = if (width < height) width else height
        val left = (width - diameter) / 2
        val top = (height - diameter) / 2
        // The inner hole is built once, on the first draw, from the size at that time; it is 85%
        // of the diameter, so the band is 7.5% of the diameter thick on each side.
        if (clipPath == null) {
            val insetSize = (diameter * 0.85).toInt()
            val insetLeft = (width - insetSize) / 2
            val insetTop = (height - insetSize) / 2
            clipPath = Path()
            clipPath!!.addArc(insetLeft.toFloat(),
                    insetTop.toFloat(),
                    (insetLeft + insetSize).toFloat(),
                    (insetTop + insetSize).toFloat(),
                    -90f,
                    -360f)
        }
        canvas.clipRect(0, 0, width, height)
        // DIFFERENCE removes the inner circle from the drawable area, so the wedge below shows
        // only as a band.
        canvas.clipPath(clipPath!!, Region.Op.DIFFERENCE)
        // -90 degrees is the top, and the negative sweep runs counterclockwise, e.g. a START_ANGLE
        // of 90 fills the top-left quarter; useCenter true makes a pie wedge that the clip then
        // hollows out.
        canvas.drawArc(left.toFloat(),
                top.toFloat(),
                (left + diameter).toFloat(),
                (top + diameter).toFloat(),
                -90f,
                -START_ANGLE,
                true,
                foregroundPaint!!)
    }

    fun update(start: Float, sweep: Float) {
        START_ANGLE = start
        SWEEP_ANGLE = sweep
        invalidate()
    }

    fun updateColor(color: Int) {
        // color is a colour resource id, resolved here, not a colour value.
        foregroundPaint!!.color = resources.getColor(color)
        invalidate()
    }
}

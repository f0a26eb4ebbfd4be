/*
 * Shows one image scaled to fit and lets the user pinch-zoom and pan it. Zooming and panning edit
 * drawMatrix, and applyMatrix clamps it against the view bounds before handing it to the
 * ImageView; zoom tracks the factor relative to the fitted size, and resetZoom restores both.
 * onTouchEvent feeds the scale detector first, then decides for each action whether the parent may
 * intercept.
 */
package com.evdevan.local

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * 查看器的一页：图片适配居中显示；双指捏合以手指为中心缩放（适配大小到 4 倍），
 * 放大后单指拖动平移，且只在放大时不让 ViewPager2 抢手势，未放大时照常左右翻页。
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val drawMatrix = Matrix()
    /**
     * 1 means fitted; the value stays between 1 and MAX_ZOOM.
     */
    private var zoom = 1f
    /**
     * Last pointer position, the origin of the next pan step.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // At zoom 3.5, a scale factor of 1.5 would give 5.25, which is clamped to 4, so the
            // matrix is scaled by 4 / 3.5 ≈ 1.14 around the fingers' focus.
            val next = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            drawMatrix.postScale(next / zoom, next / zoom, detector.focusX, detector.focusY)
            zoom = next
            applyMatrix()
            return true
        }
    })

    /**
     * MATRIX makes the view draw with imageMatrix, which each change in this class assigns.
     */
    init { scaleType = ScaleType.MATRIX }

    /** 回到适配居中。 */
    fun resetZoom() {
        val d = drawable ?: return
        // Needs both a laid-out view and a drawable with a real size; onSizeChanged calls it again
        // once layout provides a size.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        drawMatrix.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER
        )
        zoom = 1f
        imageMatrix = drawMatrix
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetZoom()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The detector sees every event first, so isInProgress is current for the MOVE check.
        scaler.onTouchEvent(ev)
        when (ev.actionMasked) {
            // At fitted size the parent may still intercept, so a horizontal swipe pages instead
            // of panning.
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(zoom > 1f)
            MotionEvent.ACTION_POINTER_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            // Only one-finger moves while zoomed pan the image; moves during a pinch are left to
            // the detector.
            MotionEvent.ACTION_MOVE -> if (zoom > 1f && !scaler.isInProgress && ev.pointerCount == 1) {
                drawMatrix.postTranslate(ev.x - lastX, ev.y - lastY)
                applyMatrix()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // 抬起一指后以留下的那指继续拖动
                val i = if (ev.actionIndex == 0) 1 else 0
                lastX = ev.getX(i); lastY = ev.getY(i)
                return true
            }
        }
        // Recorded after each other action, so the next MOVE translates only by the delta.
        lastX = ev.x; lastY = ev.y
        return true
    }

    /** 放大后图片不留出空边：比视图小的方向居中，比视图大的方向贴边。 */
    private fun applyMatrix() {
        val d = drawable ?: return
        val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        drawMatrix.mapRect(r)
        // For a width of 1000, a mapped image 800 wide at left 50 shifts by (1000 − 800) / 2 − 50
        // = 50 to centre; one 2000 wide at left 100 shifts by −100 to meet the left edge.
        val dx = when {
            r.width() <= width -> (width - r.width()) / 2 - r.left
            r.left > 0 -> -r.left
            r.right < width -> width - r.right
            else -> 0f
        }
        val dy = when {
            r.height() <= height -> (height - r.height()) / 2 - r.top
            r.top > 0 -> -r.top
            r.bottom < height -> height - r.bottom
            else -> 0f
        }
        // The correction is applied on top of the pending scale or pan, so drawMatrix itself stays
        // clamped.
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }

    /**
     * Upper zoom limit relative to the fitted size.
     */
    companion object { private const val MAX_ZOOM = 4f }
}

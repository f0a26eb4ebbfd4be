/*
 * Maps a bitmap's bounds through an ImageView's image matrix into view coordinates, keeps a crop
 * rectangle inside those bounds and converts it back to bitmap pixels on request. attach must run
 * first: until it sets ready, touches are ignored, nothing is drawn and bitmapRect returns null. A
 * touch down picks a mode from where it lands, testing corners, then edges, then the interior.
 * Move events then either shift the rectangle or resize it against the anchor recorded at touch
 * down.
 */
package com.evdevan.local

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Crop overlay drawn over an ImageView whose bitmap is `bitmap.width x bitmap.height`.
 * The user moves/resizes a rectangle; [bitmapRect] returns the crop rectangle expressed
 * in bitmap pixel coordinates, ready for `Bitmap.createBitmap`.
 */
class CropOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Bitmap bounds in view coordinates, as placed by the ImageView; every move and resize clamps
     * the crop rectangle to them.
     */
    private var imgBounds = RectF()
    private var rect = RectF()      // crop rectangle in view coords
    private var bmpW = 0
    private var bmpH = 0
    private var ready = false

    private val handleRadius = 18f * resources.displayMetrics.density
    /**
     * Hit distance for corners and edges. It is twice the handle radius, so a handle can be
     * grabbed from slightly outside its drawn circle.
     */
    private val touchSlop = 36f * resources.displayMetrics.density

    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66FFFFFF; style = Paint.Style.STROKE; strokeWidth = 1f
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val handleRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x88000000.toInt(); style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }

    /**
     * Runs again after each rotation and always resets the rectangle, discarding any earlier crop.
     * Example: image bounds of 1000x500 give an 800x400 rectangle with 100 px margins at the sides
     * and 50 px at the top and bottom.
     */
    fun attach(imageView: ImageView, bitmapW: Int, bitmapH: Int) {
        bmpW = bitmapW; bmpH = bitmapH
        val m = RectF(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat())
        imageView.imageMatrix.mapRect(m)
        imgBounds = RectF(m)
        // start with a centered rectangle covering 80% of the image
        val w = imgBounds.width() * 0.8f
        val h = imgBounds.height() * 0.8f
        rect = RectF(
            imgBounds.centerX() - w / 2, imgBounds.centerY() - h / 2,
            imgBounds.centerX() + w / 2, imgBounds.centerY() + h / 2
        )
        ready = true
        invalidate()
    }

    /**
     * Scales view offsets from the image's top-left by bitmap pixels per view pixel. Example: a
     * 2000x1000 bitmap shown at bounds left 0, top 200, size 1000x500 gives sx = sy = 2, so view
     * rect (100, 250, 900, 650) becomes (200, 100, 1800, 900).
     */
    fun bitmapRect(): Rect? {
        if (!ready || bmpW == 0 || bmpH == 0) return null
        val sx = bmpW / imgBounds.width(); val sy = bmpH / imgBounds.height()
        val left = ((rect.left - imgBounds.left) * sx).toInt().coerceIn(0, bmpW - 1)
        val top = ((rect.top - imgBounds.top) * sy).toInt().coerceIn(0, bmpH - 1)
        // Right and bottom are forced at least one pixel past left and top, so the result is never
        // empty, even for a collapsed rectangle.
        val right = ((rect.right - imgBounds.left) * sx).toInt().coerceIn(left + 1, bmpW)
        val bottom = ((rect.bottom - imgBounds.top) * sy).toInt().coerceIn(top + 1, bmpH)
        return Rect(left, top, right, bottom)
    }

    // ---- interaction ----
    private val MODE_NONE = 0; private val MODE_MOVE = 1
    private val MODE_CORNER_TL = 2; private val MODE_CORNER_TR = 3
    private val MODE_CORNER_BL = 4; private val MODE_CORNER_BR = 5
    private val MODE_EDGE_TOP = 6; private val MODE_EDGE_BOTTOM = 7
    private val MODE_EDGE_LEFT = 8; private val MODE_EDGE_RIGHT = 9
    private var mode = MODE_NONE
    private var startX = 0f; private var startY = 0f
    private var startRect = RectF()
    /**
     * Fixed side or corner opposite the grabbed handle. For edge modes the unused axis is NaN, and
     * resize does not read it.
     */
    private var anchor = PointF()

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!ready) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mode = hitMode(ev.x, ev.y)
                // Returning false for a touch outside the rectangle and its handles lets the
                // gesture go to views beneath.
                if (mode == MODE_NONE) return false
                startRect = RectF(rect); startX = ev.x; startY = ev.y
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == MODE_MOVE) {
                    val dx = ev.x - startX; val dy = ev.y - startY
                    // Each move offsets a copy of the rectangle saved at touch down by the total
                    // drag, so rounding does not build up across events.
                    rect = RectF(startRect)
                    rect.offset(dx, dy)
                    // clamp inside image bounds
                    if (rect.left < imgBounds.left) rect.offset(imgBounds.left - rect.left, 0f)
                    // Shifting rather than shrinking keeps the rectangle's size while pushing it
                    // back inside the image.
                    if (rect.right > imgBounds.right) rect.offset(imgBounds.right - rect.right, 0f)
                    if (rect.top < imgBounds.top) rect.offset(0f, imgBounds.top - rect.top)
                    if (rect.bottom > imgBounds.bottom) rect.offset(0f, imgBounds.bottom - rect.bottom)
                } else {
                    resize(ev.x, ev.y)
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { mode = MODE_NONE; return true }
        }
        return false
    }

    /**
     * Corners win where they overlap edges because they are tested first. A touch within touchSlop
     * of a corner, measured by straight-line distance, picks that corner.
     */
    private fun hitMode(x: Float, y: Float): Int {
        val corners = listOf(
            MODE_CORNER_TL to PointF(rect.left, rect.top),
            MODE_CORNER_TR to PointF(rect.right, rect.top),
            MODE_CORNER_BL to PointF(rect.left, rect.bottom),
            MODE_CORNER_BR to PointF(rect.right, rect.bottom)
        )
        for ((m, p) in corners) {
            if (hypot((x - p.x).toDouble(), (y - p.y).toDouble()) <= touchSlop) {
                // anchor = opposite corner, used as fixed point during resize
                anchor.set(
                    if (m == MODE_CORNER_TL || m == MODE_CORNER_BL) rect.right else rect.left,
                    if (m == MODE_CORNER_TL || m == MODE_CORNER_TR) rect.bottom else rect.top
                )
                return m
            }
        }
        // edges
        if (abs(y - rect.top) <= touchSlop && x in rect.left..rect.right) { anchor.set(Float.NaN, rect.bottom); return MODE_EDGE_TOP }
        // Edge hits also need the touch to lie within the rectangle's span along that edge, so
        // points beyond a corner's reach miss.
        if (abs(y - rect.bottom) <= touchSlop && x in rect.left..rect.right) { anchor.set(Float.NaN, rect.top); return MODE_EDGE_BOTTOM }
        if (abs(x - rect.left) <= touchSlop && y in rect.top..rect.bottom) { anchor.set(rect.right, Float.NaN); return MODE_EDGE_LEFT }
        if (abs(x - rect.right) <= touchSlop && y in rect.top..rect.bottom) { anchor.set(rect.left, Float.NaN); return MODE_EDGE_RIGHT }
        if (rect.contains(x, y)) return MODE_MOVE
        return MODE_NONE
    }

    private fun resize(x: Float, y: Float) {
        val min = handleRadius * 2
        when (mode) {
            MODE_CORNER_TL, MODE_CORNER_TR, MODE_CORNER_BL, MODE_CORNER_BR -> {
                val ax = anchor.x; val ay = anchor.y
                // Taking min and max against the anchor lets a corner be dragged past the opposite
                // one, which flips the held corner without inverting the rectangle.
                var l = min(x, ax).coerceIn(imgBounds.left, imgBounds.right)
                var t = min(y, ay).coerceIn(imgBounds.top, imgBounds.bottom)
                var r = max(x, ax).coerceIn(imgBounds.left, imgBounds.right)
                var b = max(y, ay).coerceIn(imgBounds.top, imgBounds.bottom)
                // A drag that would make the rectangle smaller than the minimum in either
                // direction is ignored, leaving the rectangle unchanged for that event.
                if (r - l >= min && b - t >= min) rect.set(l, t, r, b)
            }
            // Each edge moves only its own side, clamped between the image bound and a minimum
            // distance from the opposite side.
            MODE_EDGE_TOP -> rect.top = y.coerceIn(imgBounds.top, rect.bottom - min)
            MODE_EDGE_BOTTOM -> rect.bottom = y.coerceIn(rect.top + min, imgBounds.bottom)
            MODE_EDGE_LEFT -> rect.left = x.coerceIn(imgBounds.left, rect.right - min)
            MODE_EDGE_RIGHT -> rect.right = x.coerceIn(rect.left + min, imgBounds.right)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!ready) return
        // dim everything outside the crop rectangle
        canvas.drawRect(0f, 0f, width.toFloat(), rect.top, dimPaint)
        // The four dim bands cover the areas above and below the rectangle and the strips to its
        // left and right, so no area is dimmed twice.
        canvas.drawRect(0f, rect.bottom, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawRect(0f, rect.top, rect.left, rect.bottom, dimPaint)
        canvas.drawRect(rect.right, rect.top, width.toFloat(), rect.bottom, dimPaint)
        canvas.drawRect(rect, linePaint)
        // rule-of-thirds grid
        val tw = rect.width() / 3f; val th = rect.height() / 3f
        for (i in 1..2) {
            canvas.drawLine(rect.left + tw * i, rect.top, rect.left + tw * i, rect.bottom, gridPaint)
            canvas.drawLine(rect.left, rect.top + th * i, rect.right, rect.top + th * i, gridPaint)
        }
        // corner handles
        val corners = arrayOf(
            PointF(rect.left, rect.top), PointF(rect.right, rect.top),
            PointF(rect.left, rect.bottom), PointF(rect.right, rect.bottom)
        )
        for (p in corners) {
            canvas.drawCircle(p.x, p.y, handleRadius, handleRingPaint)
            canvas.drawCircle(p.x, p.y, handleRadius * 0.55f, handlePaint)
        }
    }
}

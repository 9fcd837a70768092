/*
 * Shows a looping loading animation in one of two styles, picked by the loader attribute. In the
 * balls style, a ball circles around a Ring while the ring's arc grows with it, and the ball image
 * and colour change on each lap. In the cards style, the children of the cards container bob up
 * and down in a staggered wave. The constructor inflates the layout, picks the style, and creates
 * and starts the animators. Layout then sizes the orbit and the ring from the ball, and attaching
 * or detaching the window starts or cancels the kept animators.
 */
package com.ma.loader

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class Loader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Orbit radius in pixels for the balls style, replaced by the ball's width on every layout;
     * the cards style uses it as its bounce amplitude.
     */
    var RADIUS = 180L
    var viewType = 0
    var paint = Paint()
    var params: ConstraintLayout.LayoutParams? = null
    /**
     * Each of these getters runs findViewById on every access, so they only work after the layout
     * is inflated in init.
     */
    private val balls_container: ConstraintLayout get() = findViewById(R.id.balls_container)
    private val cards_container: ViewGroup get() = findViewById(R.id.cards_container)
    private val ball: ImageView get() = findViewById(R.id.ball)
    private val ring: Ring get() = findViewById(R.id.ring)
    /**
     * Every animator created is kept here, so attach and detach can start and cancel them
     * together.
     */
    private val animators = ArrayList<Animator>()

    init {
        // Inflation comes first because the container getters below look up views from this
        // layout.
        inflate(context,
                R.layout.loader,
                this)
        paint.color = resources.getColor(R.color.football_color)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Loader)
        // A missing attribute gives 0, the balls style; any value other than 0 or 1 leaves both
        // containers as inflated, and moveItems starts nothing.
        viewType = typedArray.getInt(R.styleable.Loader_loader, 0)
        when (viewType) {
            0 -> {
                Log.e("LOADER", "enable balls style")
                balls_container.visibility = VISIBLE
                cards_container.visibility = GONE
            }
            1 -> {
                Log.e("LOADER", "enable cards style")
                balls_container.visibility = GONE
                cards_container.visibility = VISIBLE
            }
        }
        typedArray.recycle()
        moveItems()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The ball orbits at a distance of one ball width from its resting place.
        RADIUS = ball.width.toLong()
        // A null params means the ring has not been sized yet, so this runs once; the ring becomes
        // 2.2 times the ball, e.g. a 100 px ball gives a 220 px ring.
        if (params == null) {
            params = ring
                    .layoutParams as ConstraintLayout.LayoutParams
            params!!.width = (ball.width * 2.2).roundToInt()
            params!!.height = (ball.height * 2.2).roundToInt()
            ring.layoutParams = params
        }
    }

    // The looping animators run only while the view is attached, so a closed screen is not kept.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Animators started in init are skipped here; after a detach has cancelled them they are
        // no longer started, so they get restarted.
        animators.filterNot { it.isStarted }.forEach { it.start() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animators.forEach { it.cancel() }
    }

    private fun moveItems() {
        when (viewType) {
            0 -> {
                moveBalls()
            }
            1 -> {
                moveCards()
            }
        }
    }

    private fun moveBalls() {
        val balls = arrayListOf(R.drawable.ic_ball_basket,
                R.drawable.ic_ball_football,
                R.drawable.ic_ball_tennis)
        val colors = arrayListOf(R.color.basketball_color,
                R.color.football_color,
                R.color.tennis_color)

        // One pass from 0 to 360 degrees is one lap of the ball around its start point.
        val va = ValueAnimator.ofFloat(0f, 360f)
        va.addUpdateListener { animator ->
            val value = animator.animatedValue as Float
            ball.rotation = value
            // At 0 degrees the offset is (0, -RADIUS), straight up; at 90 degrees it is (-RADIUS,
            // 0), to the left, so the ball goes counterclockwise, the same way the ring's arc
            // grows.
            ball.translationX = -RADIUS.toFloat() * sin(value.toRadian())
            ball.translationY = -RADIUS.toFloat() * cos(value.toRadian())
            ring.update(value, value)
        }
        va.interpolator = AccelerateDecelerateInterpolator()
        va.duration = 1300
        va.repeatMode = ValueAnimator.RESTART
        va.repeatCount = ValueAnimator.INFINITE
        va.addListener(object : Animator.AnimatorListener {
            // Lap counter shared by start and repeat; because start already increments it, the
            // first lap shows index 1, the football, then tennis, then 3 % 3 = 0, basketball.
            var index = 0
            override fun onAnimationRepeat(animation: Animator) {
                index++
                ball.setImageResource(balls[index % balls.size])
                // colors is indexed with balls.size, so both lists must keep the same length and
                // order.
                ring.updateColor(colors[index % balls.size])
            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
                index++
                ball.setImageResource(balls[index % balls.size])
                ring.updateColor(colors[index % balls.size])
            }

        })
        animators.add(va)
        va.start()
    }

    private fun moveCards() {
        // Bounce amplitude in pixels: each child moves between -55 and 55.
        RADIUS = 55
        cards_container.children.forEachIndexed { index, view ->
            val translation = ObjectAnimator.ofFloat(view,
                    "translationY",
                    -RADIUS.toFloat(),
                    RADIUS.toFloat())
            translation.repeatMode = ValueAnimator.REVERSE
            translation.repeatCount = ValueAnimator.INFINITE
            // The staggered start makes a wave, e.g. the third child (index 2) begins 300 ms after
            // the first; REVERSE with INFINITE sends each child down for 700 ms and then back up.
            translation.startDelay = 150L * index
            translation.duration = 700
            translation.interpolator = AccelerateDecelerateInterpolator()
            animators.add(translation)
            translation.start()
        }
    }
}

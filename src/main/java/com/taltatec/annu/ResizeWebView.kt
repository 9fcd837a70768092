package com.taltatec.annu

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A fullscreen window does not resize for the soft keyboard, so the content view is shrunk to the
 * visible area while the keyboard covers more than a quarter of the screen.
 */
object ResizeWebView {
    fun assistActivity(activity: Activity) {
        val child = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        var previousBottom = 0
        child.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            child.getWindowVisibleDisplayFrame(visible)
            if (visible.bottom != previousBottom) {
                val fullHeight = child.rootView.height
                child.layoutParams.height = if (fullHeight - visible.bottom > fullHeight / 4) visible.bottom
                else ViewGroup.LayoutParams.MATCH_PARENT
                child.requestLayout()
                previousBottom = visible.bottom
            }
        }
    }
}

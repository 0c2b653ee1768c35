/*
 * View extensions: fade alpha with one animator per view kept in a view tag, and focus a
 * SearchView and ask the input method to show its keyboard.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import com.objectiflune.captureonthego.R

fun View.setAlphaAnimated(alphaEnd: Float, duration: Int = 300, onEnd: (() -> Unit)? = null) {
    // A zero duration cancels any running fade and applies the end state at once, calling onEnd
    // synchronously.
    if (duration == 0) {
        (getTag(R.id.alpha_animator) as? ObjectAnimator)?.cancel()
        if (alphaEnd == 0f) {
            alpha = 0f
            visibility = View.INVISIBLE
        } else {
            visibility = View.VISIBLE
            alpha = alphaEnd
        }
        onEnd?.invoke()
    } else {
        val currentObjectAnimator = getTag(R.id.alpha_animator) as? ObjectAnimator
        // Cancelling fires the old animator's onAnimationEnd, which clears the tag and runs its
        // own onEnd before the new animator is stored.
        currentObjectAnimator?.cancel()
        val objectAnimator = ObjectAnimator.ofFloat(this, "alpha", alphaEnd).setDuration(duration.toLong())
        objectAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animator: Animator) {
                // A fade-in becomes visible at start; a fade-out stays visible until its end sets
                // INVISIBLE.
                if (alphaEnd != 0f) {
                    visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animator: Animator) {
                setTag(R.id.alpha_animator, null)
                if (alphaEnd == 0f) {
                    visibility = View.INVISIBLE
                }
                onEnd?.invoke()
            }
        })
        setTag(R.id.alpha_animator, objectAnimator)
        objectAnimator.start()
    }
}

fun SearchView.showSearchKeyboard() {
    // The keyboard is requested only if focus was taken; SHOW_IMPLICIT is a soft request the input
    // method may ignore.
    if (requestFocus()) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/*
 * Draws a D-pad focus highlight on whichever view under root holds focus, but only while the
 * window is not in touch mode. Attaching to the window registers global focus and touch-mode
 * listeners on the ViewTreeObserver, and detaching removes them. Each focus change runs through
 * updateHighlight. That method clears the previous highlight, then either switches on a
 * PawPowerButton's own highlight or adds an overlay ring with a scale-and-lift animation. The
 * single highlightedView record keeps the original scale and translationZ so that clearHighlight
 * can restore them. Instances come from attach, and detach removes every hook.
 */
package com.belvetec.ang.ui.widget

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R

class DpadFocusHighlighter private constructor(
    private val root: View,
    private val preferredInitialFocus: (() -> View?)?
) : ViewTreeObserver.OnGlobalFocusChangeListener,
    ViewTreeObserver.OnTouchModeChangeListener,
    View.OnAttachStateChangeListener {

    /**
     * Holds the only view currently highlighted; a null value means nothing needs restoring.
     */
    private var highlightedView: HighlightedView? = null
    /**
     * Stops listeners being registered twice when the view is attached again or startObserving is
     * called repeatedly.
     */
    private var observing = false
    private val density = root.resources.displayMetrics.density
    private val focusColor = ContextCompat.getColor(root.context, R.color.dpad_focus_ring)

    init {
        root.addOnAttachStateChangeListener(this)
        // Root may already be attached when the object is built, and then no attach callback would
        // fire.
        if (root.isAttachedToWindow) startObserving()
    }

    override fun onViewAttachedToWindow(view: View) = startObserving()

    override fun onViewDetachedFromWindow(view: View) = stopObserving()

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        updateHighlight(newFocus)
    }

    override fun onTouchModeChanged(isInTouchMode: Boolean) {
        // Leaving touch mode forces the preferred view into focus; entering it reaches
        // updateHighlight, which clears the highlight because root is now in touch mode.
        if (!isInTouchMode) ensureInitialFocus(forcePreferred = true)
        else root.post { updateHighlight(root.findFocus()) }
    }

    fun ensureInitialFocus(forcePreferred: Boolean = false) {
        // Posting defers the work until pending layout and focus changes settle, so findFocus
        // reports the current state.
        root.post {
            val currentFocus = root.findFocus()
            // The preferred view is requested only when forced or when the current focus cannot be
            // highlighted, so a valid existing focus is kept.
            if (!root.isInTouchMode && (forcePreferred || !isHighlightable(currentFocus))) {
                preferredInitialFocus?.invoke()
                    ?.takeIf { isHighlightable(it) }
                    ?.requestFocus()
            }
            updateHighlight(root.findFocus())
        }
    }

    fun detach() {
        root.removeOnAttachStateChangeListener(this)
        stopObserving()
    }

    private fun startObserving() {
        if (observing) return
        val observer = root.viewTreeObserver
        if (!observer.isAlive) return
        observer.addOnGlobalFocusChangeListener(this)
        observer.addOnTouchModeChangeListener(this)
        observing = true
        // A view that already has focus when observing begins gets no focus-change event, so the
        // highlight is applied here.
        ensureInitialFocus(forcePreferred = true)
    }

    private fun stopObserving() {
        // This runs before the observing check, so detach restores the highlighted view even if
        // the listeners were never registered.
        clearHighlight(animate = false)
        if (!observing) return
        val observer = root.viewTreeObserver
        if (observer.isAlive) {
            observer.removeOnGlobalFocusChangeListener(this)
            observer.removeOnTouchModeChangeListener(this)
        }
        observing = false
    }

    private fun updateHighlight(candidate: View?) {
        val target = candidate?.takeIf { isHighlightable(it) }
        // Touch mode, or a null, hidden, disabled or unfocusable candidate, removes any highlight.
        if (root.isInTouchMode || target == null) {
            clearHighlight()
            candidate?.invalidate()
            return
        }
        // When the view is the same one, only a redraw and a scroll-into-view are needed, which
        // avoids stacking a second ring or scaling it twice.
        if (highlightedView?.view === target) {
            target.invalidate()
            revealFocusedView(target)
            return
        }

        clearHighlight()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            target.defaultFocusHighlightEnabled = false
        }
        // PawPowerButton draws its own highlight, so it gets no ring and no scaling; its record
        // keeps the current values only so clearing has a state to match.
        if (target is PawPowerButton) {
            target.setDpadFocusHighlightVisible(true)
            highlightedView = HighlightedView(
                view = target,
                ring = null,
                originalScaleX = target.scaleX,
                originalScaleY = target.scaleY,
                originalTranslationZ = target.translationZ,
                layoutChangeListener = null
            )
            revealFocusedView(target)
            return
        }

        // Draw the focus ring on the view's overlay and keep its bounds in sync with the view's layout.
        val ring = FocusRingDrawable(focusColor, density)
        // The listener resizes the ring whenever the view's size changes after the highlight was
        // added.
        val layoutChangeListener = View.OnLayoutChangeListener { changedView, _, _, _, _, _, _, _, _ ->
            ring.setBounds(0, 0, changedView.width, changedView.height)
        }
        ring.setBounds(0, 0, target.width, target.height)
        target.overlay.add(ring)
        target.addOnLayoutChangeListener(layoutChangeListener)

        val originalScaleX = target.scaleX
        val originalScaleY = target.scaleY
        val originalTranslationZ = target.translationZ
        // Items inside a RecyclerView keep their scale and elevation and show only the ring.
        val inRecycler = hasRecyclerViewAncestor(target)

        // Outside a RecyclerView a view at scale 1.0 grows to 1.035, and at density 2.0 it lifts
        // by 5 × 2 = 10 px of translationZ.
        target.animate()
            .scaleX(if (inRecycler) originalScaleX else originalScaleX * FOCUSED_SCALE)
            .scaleY(if (inRecycler) originalScaleY else originalScaleY * FOCUSED_SCALE)
            .translationZ(if (inRecycler) originalTranslationZ else originalTranslationZ + FOCUSED_LIFT_DP * density)
            .setDuration(ANIMATION_DURATION_MS)
            .start()

        highlightedView = HighlightedView(
            view = target,
            ring = ring,
            originalScaleX = originalScaleX,
            originalScaleY = originalScaleY,
            originalTranslationZ = originalTranslationZ,
            layoutChangeListener = layoutChangeListener
        )
        revealFocusedView(target)
    }

    private fun clearHighlight(animate: Boolean = true) {
        val state = highlightedView ?: return
        highlightedView = null
        val view = state.view
        if (view is PawPowerButton) {
            view.setDpadFocusHighlightVisible(false)
            return
        }
        state.ring?.let(view.overlay::remove)
        state.layoutChangeListener?.let(view::removeOnLayoutChangeListener)
        // Cancels an animation still running toward the focused values so it cannot overwrite the
        // restore.
        view.animate().cancel()

        // A detached view is reset directly, because an animation on it may never run.
        if (animate && view.isAttachedToWindow) {
            view.animate()
                .scaleX(state.originalScaleX)
                .scaleY(state.originalScaleY)
                .translationZ(state.originalTranslationZ)
                .setDuration(ANIMATION_DURATION_MS)
                .start()
        } else {
            view.scaleX = state.originalScaleX
            view.scaleY = state.originalScaleY
            view.translationZ = state.originalTranslationZ
        }
    }

    /**
     * Root itself is excluded, so a focused root is never highlighted.
     */
    private fun isHighlightable(view: View?): Boolean =
        view != null &&
            view !== root &&
            view.isShown &&
            view.isEnabled &&
            view.isFocusable

    private fun hasRecyclerViewAncestor(view: View): Boolean {
        var parent = view.parent
        while (parent is View) {
            if (parent is RecyclerView) return true
            parent = parent.parent
        }
        return false
    }

    private fun revealFocusedView(view: View) {
        view.post {
            // The check runs after the post because focus or visibility may have changed in the
            // meantime.
            if (!view.isFocused || !view.isShown) return@post
            // Inside a ScrollView or NestedScrollView the margin is 48 dp, so at density 2.0 that
            // is 96 px on each side; elsewhere it is 12 dp.
            val margin = (
                if (hasScrollViewAncestor(view)) SCROLL_FOCUS_REVEAL_MARGIN_DP
                else FOCUS_REVEAL_MARGIN_DP
                ) * density
            view.requestRectangleOnScreen(
                Rect(
                    -margin.toInt(),
                    -margin.toInt(),
                    view.width + margin.toInt(),
                    view.height + margin.toInt()
                ),
                false
            )
        }
    }

    private fun hasScrollViewAncestor(view: View): Boolean {
        var parent = view.parent
        while (parent is View) {
            if (parent is ScrollView || parent is NestedScrollView) {
                return true
            }
            parent = parent.parent
        }
        return false
    }

    /**
     * Records what clearHighlight must undo; the ring and listener are null for PawPowerButton.
     */
    private data class HighlightedView(
        val view: View,
        val ring: FocusRingDrawable?,
        val originalScaleX: Float,
        val originalScaleY: Float,
        val originalTranslationZ: Float,
        val layoutChangeListener: View.OnLayoutChangeListener?
    )

    companion object {
        fun attach(
            root: View,
            preferredInitialFocus: (() -> View?)? = null
        ): DpadFocusHighlighter =
            DpadFocusHighlighter(root, preferredInitialFocus)

        private const val FOCUS_REVEAL_MARGIN_DP = 12f
        private const val SCROLL_FOCUS_REVEAL_MARGIN_DP = 48f
        private const val FOCUSED_SCALE = 1.035f
        private const val FOCUSED_LIFT_DP = 5f
        private const val ANIMATION_DURATION_MS = 120L
    }
}

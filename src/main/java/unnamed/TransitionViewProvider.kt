package unnamed

import android.view.View

/** A screen that knows which view the user tapped last, for a shared-element transition from it. */
interface TransitionViewProvider {
    fun getTransitionView(): View?
}

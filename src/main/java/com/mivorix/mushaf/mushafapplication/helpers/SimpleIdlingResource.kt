package com.mivorix.mushaf.mushafapplication.helpers

import androidx.test.espresso.IdlingResource

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A minimal Idling Resource.
 */
class SimpleIdlingResource : IdlingResource {

    /**
     * Volatile because the callback is set by the test runner and read by the thread that changes
     * idleness.
     */
    @Volatile
    private var mCallback: IdlingResource.ResourceCallback? = null

    // Idleness is controlled with this boolean.
    private val mIsIdleNow = AtomicBoolean(true)

    override fun getName(): String {
        return javaClass.name
    }

    override fun isIdleNow(): Boolean {
        return mIsIdleNow.get()
    }

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {
        mCallback = callback
    }

    /**
     * Sets the new idle state, if isIdleNow is true, it pings the [IdlingResource.ResourceCallback].
     *
     * @param isIdleNow false if there are pending operations, true if idle.
     */
    fun setIdleState(isIdleNow: Boolean) {
        mIsIdleNow.set(isIdleNow)
        if (isIdleNow && mCallback != null) {
            // The callback is only told on a move to idle; setting false notifies nobody.
            mCallback!!.onTransitionToIdle()
        }
    }
}

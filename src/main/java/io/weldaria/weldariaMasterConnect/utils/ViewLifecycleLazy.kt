/*
 * Defines a private Lazy that is also a lifecycle observer, so it can be registered on a
 * LifecycleOwner; it always reports itself as uninitialized.
 */
package io.weldaria.weldariaMasterConnect.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.Lazy

private class ViewLifecycleLazy<T> : Lazy<T>, LifecycleEventObserver {

    override val value: T
        get() = throw NullPointerException()

    override fun isInitialized() : Boolean = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if(event == Lifecycle.Event.ON_DESTROY){

        }
    }

    /**
     * Prints as null, which fits isInitialized always returning false.
     */
    override fun toString(): String = "null"
}

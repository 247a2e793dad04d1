/*
 * Gives activity-result registrations a lifecycle that lasts for one suspending block. use moves
 * it to CREATED, and the block may call start or resultCallback. The state ends at DESTROYED even
 * if the block throws, and that is when the registry drops callbacks tied to this owner.
 */
package com.valdanix.util

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Owns result callbacks on React Native's current [activity] while [use] runs. */
class ActivityResultLifecycle(private val activity: Activity?) : LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        lifecycle.currentState = Lifecycle.State.CREATED
        try {
            return block(this, ::start)
        } finally {
            lifecycle.currentState = Lifecycle.State.DESTROYED
        }
    }

    private fun start() {
        lifecycle.currentState = Lifecycle.State.STARTED
    }

    suspend fun <I, O> resultCallback(key: String, contract: ActivityResultContract<I, O>, input: I): O {
        // Assumes a ComponentActivity; the cast throws for a null or different activity.
        val registry = (activity as ComponentActivity).activityResultRegistry
        return suspendCoroutine { continuation ->
            // The registry refuses an owner that is already started.
            val launcher = registry.register(key, this, contract) { continuation.resume(it) }
            // Once the owner is started, the registry hands the result to the callback, which
            // resumes the coroutine.
            start()
            launcher.launch(input)
        }
    }
}

/*
 * Holds one process-wide receiver that learns from the service's start and stop broadcasts whether
 * it runs; it hears nothing until register is called.
 */
package com.valdanix.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions

object Remote {
    val broadcasts = Broadcasts()
}

class Broadcasts : BroadcastReceiver() {
    /**
     * Volatile so that a read on another thread sees the latest broadcast's value.
     */
    @Volatile
    var clashRunning = false
        private set

    fun register(context: Context) {
        val filter = IntentFilter(Intents.ACTION_CLASH_STARTED)
        filter.addAction(Intents.ACTION_CLASH_STOPPED)
        context.registerReceiver(this, filter, Permissions.RECEIVE_SELF_BROADCASTS, null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, which here can only be stopped, clears the flag.
        clashRunning = intent.action == Intents.ACTION_CLASH_STARTED
    }
}

/*
 * At process start, stores the Application globally and starts tracking whether the service is
 * running.
 */
package com.valdanix

import android.app.Application
import com.github.kr328.clash.common.Global
import com.valdanix.remote.Remote

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Global.application = this
        Remote.broadcasts.register(this)
    }
}

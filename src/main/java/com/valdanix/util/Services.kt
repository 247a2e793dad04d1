package com.valdanix.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.valdanix.ClashService

/** Null once the VPN service is started, else the intent that asks for VPN permission. */
fun startClashService(context: Context): Intent? {
    // A non-null intent means the user has not yet granted VPN permission.
    VpnService.prepare(context)?.let { return it }
    ContextCompat.startForegroundService(context, Intent(context, ClashService::class.java))
    return null
}

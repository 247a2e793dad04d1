/*
 * Runs a foreground VPN service that broadcasts its start and stop to the app's own package. It
 * keeps its notification text on the current node name. Node names arrive as permission-guarded
 * broadcasts, and each one replaces the notification.
 */
package com.valdanix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.constants.Permissions

/** A stand-in with no proxy engine and no VPN interface: it runs, announces it and shows the node. */
class ClashService : VpnService() {
    /**
     * Each node change rebuilds the notification; a missing name extra gives null text.
     */
    private val nodeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = notify(intent.getStringExtra("name"))
    }

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("vpn", NotificationManagerCompat.IMPORTANCE_LOW).setName("VPN").build())
        // Goes foreground before registering or announcing, with no node shown yet.
        notify(null)
        registerReceiver(nodeReceiver, IntentFilter(Intents.ACTION_CURRENT_NODE_CHANGED),
            Permissions.RECEIVE_SELF_BROADCASTS, null)
        announce(Intents.ACTION_CLASH_STARTED)
    }

    override fun onDestroy() {
        // Unregisters first, so no node update reposts the notification while the service is
        // stopping.
        unregisterReceiver(nodeReceiver)
        announce(Intents.ACTION_CLASH_STOPPED)
        super.onDestroy()
    }

    /**
     * setPackage keeps delivery inside this app, and the permission limits it to receivers holding
     * it.
     */
    private fun announce(action: String) =
        sendBroadcast(Intent(action).setPackage(packageName), Permissions.RECEIVE_SELF_BROADCASTS)

    /**
     * Always uses id 1, so each call replaces the one notification rather than adding another.
     */
    private fun notify(nodeName: String?) = startForeground(1, NotificationCompat.Builder(this, "vpn")
        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("VPN").setContentText(nodeName).build())
}

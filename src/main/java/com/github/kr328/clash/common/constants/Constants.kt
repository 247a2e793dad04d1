/*
 * Broadcast actions and the permission that guards them, shared by the VPN service that sends them
 * and the receivers that listen.
 */
package com.github.kr328.clash.common.constants

object Intents {
    const val ACTION_CURRENT_NODE_CHANGED = "com.valdanix.intent.action.CURRENT_NODE_CHANGED"
    const val ACTION_CLASH_STARTED = "com.valdanix.intent.action.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "com.valdanix.intent.action.CLASH_STOPPED"
}

object Permissions {
    const val RECEIVE_SELF_BROADCASTS = "com.valdanix.permission.RECEIVE_SELF_BROADCASTS"
}

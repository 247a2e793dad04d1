/*
 * Turns a network's DNS server addresses into host:port strings on port 53, bracketing IPv6 hosts
 * so the port separator stays unambiguous; a network with no link properties gives an empty list.
 */
package com.github.kr328.clash.service.util

import android.net.ConnectivityManager
import android.net.Network
import java.net.Inet6Address
import java.net.InetAddress

fun ConnectivityManager.resolveDns(network: Network): List<String> {
    return getLinkProperties(network)?.dnsServers
        ?.map { it.asSocketAddressText(53) }
        ?: listOf()
}

fun InetAddress.asSocketAddressText(port: Int): String {
    return if (this is Inet6Address) "[$hostAddress]:$port" else "$hostAddress:$port"
}

/*
 * Gathers the LAN snapshots that the network callback sees, one per network, and selects the one
 * to report with the active network's VPN and cellular flags.
 */
package app.core

import android.net.Network

class LanTransportProbe(val isVpn: Boolean, val isCellular: Boolean) {
    private val snapshots = LinkedHashMap<Network, LanInterfaceSnapshot>()

    @Synchronized
    fun record(network: Network, snapshot: LanInterfaceSnapshot?) {
        if (snapshot == null) snapshots.remove(network) else snapshots[network] = snapshot
    }

    @Synchronized
    fun currentPayload(): LanInterfaceSnapshot? =
        snapshots.values.toList().selectPrimaryLanInterface(isVpn, isCellular)
}

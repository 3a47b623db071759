/*
 * What getActiveLanInfo reports about one LAN interface, the rule that accepts an IPv4 address,
 * and the rule that picks the interface to report from the candidates.
 */
package app.core

class LanInterfaceSnapshot(
    val interfaceName: String,
    val transport: NetworkTransportType,
    val hasValidatedInternet: Boolean,
    val hasInternet: Boolean,
    val ipv4Address: String,
    val prefixLength: Int?,
    val ipv4Gateway: String?,
    val ipv4DhcpServer: String?,
    val hasIpv6Gateway: Boolean,
    val privateIpv4Addresses: Set<String>
) {
    /** The map that the Dart side receives: each field under its own name. */
    fun toPayload(): Map<String, Any?> = mapOf(
        "interfaceName" to interfaceName,
        "transport" to transport.name.lowercase(),
        "hasValidatedInternet" to hasValidatedInternet,
        "hasInternet" to hasInternet,
        "ipv4Address" to ipv4Address,
        "prefixLength" to prefixLength,
        "ipv4Gateway" to ipv4Gateway,
        "ipv4DhcpServer" to ipv4DhcpServer,
        "hasIpv6Gateway" to hasIpv6Gateway,
        "privateIpv4Addresses" to privateIpv4Addresses.toList()
    )
}

/**
 * Returns this dotted IPv4 address when it lies in a private range (10/8, 172.16/12, 192.168/16),
 * else null; loopback, link-local and public addresses are rejected.
 */
fun String.validOrNull(): String? {
    val octets = split('.').map { part -> part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null }
    if (octets.size != 4) return null
    val isPrivate = octets[0] == 10 ||
        (octets[0] == 172 && octets[1] in 16..31) ||
        (octets[0] == 192 && octets[1] == 168)
    return if (isPrivate) this else null
}

/**
 * Picks the interface to report: only a Wi-Fi or Ethernet snapshot with a valid address
 * qualifies, Ethernet before Wi-Fi, then one with a gateway. When the active network is neither a
 * VPN nor cellular, the LAN carries the internet, so a validated one comes before the gateway.
 * Null when nothing qualifies.
 */
fun List<LanInterfaceSnapshot>.selectPrimaryLanInterface(
    isVpn: Boolean,
    isCellular: Boolean
): LanInterfaceSnapshot? {
    val lanIsDefault = !isVpn && !isCellular
    return filter {
        (it.transport == NetworkTransportType.WIFI || it.transport == NetworkTransportType.ETHERNET) &&
            it.ipv4Address.validOrNull() != null
    }.maxWithOrNull(
        compareBy<LanInterfaceSnapshot>(
            { it.transport == NetworkTransportType.ETHERNET },
            { lanIsDefault && it.hasValidatedInternet },
            { it.ipv4Gateway != null }
        )
    )
}

/*
 * The transport that MainActivity.extractTransport reads from a network's capabilities.
 */
package app.core

enum class NetworkTransportType {
    VPN,
    CELLULAR,
    ETHERNET,
    WIFI,
    OTHER
}

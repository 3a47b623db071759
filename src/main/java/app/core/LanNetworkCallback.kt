/*
 * Network callback of getActiveLanInfo: it records each Wi-Fi or Ethernet network's snapshot in
 * the probe, drops it when the network is lost, and as soon as the probe selects an interface it
 * claims the reply, unregisters itself and posts the payload through the main handler.
 */
package app.core

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler

import com.brarazo.luci.MainActivity

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

/** Holds the registered callback so that the fallback unregisters that same instance. */
class CallbackHolder {
    var callback: ConnectivityManager.NetworkCallback? = null
}

class LanNetworkCallback(
    private val activity: MainActivity,
    private val probe: LanTransportProbe,
    private val delayedFallbackLaunched: AtomicBoolean,
    private val mainHandler: Handler,
    private val replied: AtomicBoolean,
    private val connectivityManager: ConnectivityManager,
    private val callbackHolder: CallbackHolder,
    private val result: MethodChannel.Result
) : ConnectivityManager.NetworkCallback() {
    private val capabilities = HashMap<Network, NetworkCapabilities>()
    private val linkProperties = HashMap<Network, LinkProperties>()

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        capabilities[network] = networkCapabilities
        update(network)
    }

    override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) {
        linkProperties[network] = props
        update(network)
    }

    override fun onLost(network: Network) {
        capabilities.remove(network)
        linkProperties.remove(network)
        probe.record(network, null)
    }

    private fun update(network: Network) {
        if (replied.get() || delayedFallbackLaunched.get()) return
        val caps = capabilities[network] ?: return
        val props = linkProperties[network] ?: return
        val transport = activity.extractTransport(caps)
        val isLan = transport == NetworkTransportType.WIFI || transport == NetworkTransportType.ETHERNET
        probe.record(network, if (isLan) activity.extractSnapshot(caps, props) else null)
        val selection = probe.currentPayload() ?: return
        if (!replied.compareAndSet(false, true)) return
        try {
            connectivityManager.unregisterNetworkCallback(callbackHolder.callback ?: this)
        } catch (_: Exception) {
        }
        val payload = selection.toPayload()
        mainHandler.post {
            try {
                result.success(payload)
            } catch (_: Exception) {
            }
        }
    }
}

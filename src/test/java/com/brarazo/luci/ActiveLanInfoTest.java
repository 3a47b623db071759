/*
 * Drives the network_info channel's getActiveLanInfo call against Robolectric's shadow
 * ConnectivityManager. Each test rewrites the active network's capabilities and link properties,
 * sends the call, and checks whether the reply comes at once, through a registered network
 * callback, or only after a 500 ms fallback. The reply is a map of interface, transport and IPv4
 * details, or null, as in the VPN and no-private-address cases.
 */
package com.brarazo.luci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public final class ActiveLanInfoTest {
    private ConnectivityManager manager;
    private ShadowConnectivityManager connectivity;
    private MainActivity activity;

    @Before
    public void start() {
        manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity = shadowOf(manager);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static NetworkCapabilities capabilities(int transport) {
        return new NetworkCapabilities.Builder().addTransportType(transport)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
    }

    private static LinkProperties link(String... addresses) throws Exception {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan0");
        for (String address : addresses) {
            properties.addLinkAddress(new LinkAddress(address));
        }
        properties.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), "wlan0"));
        return properties;
    }

    /** Makes the active network carry the given transport and link. */
    private void activate(int transport, LinkProperties properties) {
        // Reuses the shadow's existing active network rather than creating one, so the call under
        // test sees these values as the active network's.
        Network active = manager.getActiveNetwork();
        connectivity.setNetworkCapabilities(active, capabilities(transport));
        connectivity.setLinkProperties(active, properties);
    }

    private Reply ask() {
        return Reply.send(activity, "network_info", "getActiveLanInfo", null);
    }

    @Test
    public void activeWifiAnswersAtOnceWithItsInterface() throws Exception {
        activate(NetworkCapabilities.TRANSPORT_WIFI, link("192.168.1.20/24", "10.0.0.5/8"));
        Reply reply = ask();
        // One answer before any looper time has passed means the reply came without waiting on a
        // callback.
        assertEquals(1, reply.count);
        Map<?, ?> payload = (Map<?, ?>) reply.value;
        assertEquals("wlan0", payload.get("interfaceName"));
        assertEquals("wifi", payload.get("transport"));
        assertEquals("192.168.1.20", payload.get("ipv4Address"));
        assertEquals(24, payload.get("prefixLength"));
        assertEquals("192.168.1.1", payload.get("ipv4Gateway"));
        assertEquals(Arrays.asList("192.168.1.20", "10.0.0.5"), payload.get("privateIpv4Addresses"));
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void cellularAnswersThroughTheCallbackWhenWifiShowsUp() throws Exception {
        activate(NetworkCapabilities.TRANSPORT_CELLULAR, link("10.64.0.2/30"));
        Reply reply = ask();
        // With cellular active, the call does not answer at once. Instead it leaves a network
        // callback registered for a Wi-Fi network to show up.
        assertEquals(0, reply.count);
        // Takes the first registered callback; next() throws if the call registered none.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        // A Network with id 42, distinct from the active one, standing for a newly found Wi-Fi
        // network.
        Network wifi = ShadowNetwork.newInstance(42);
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        callback.onLinkPropertiesChanged(wifi, link("192.168.1.30/24"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("192.168.1.30", ((Map<?, ?>) reply.value).get("ipv4Address"));
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void vpnWithNoLanInSightAnswersNullAfterTheFallback() throws Exception {
        activate(NetworkCapabilities.TRANSPORT_VPN, link("10.8.0.2/24"));
        Reply reply = ask();
        assertEquals(0, reply.count);
        // Nothing arrives for the VPN, so only the fallback can answer. Advancing the clock by 500
        // ms fires it and gives one null success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, reply.count);
        assertNull(reply.value);
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void publicAndLoopbackAddressesAreNotReported() throws Exception {
        activate(NetworkCapabilities.TRANSPORT_WIFI, link("8.8.4.4/24", "127.0.0.1/8", "172.16.0.9/12"));
        Map<?, ?> payload = (Map<?, ?>) ask().value;
        assertEquals("172.16.0.9", payload.get("ipv4Address"));
        assertEquals(Arrays.asList("172.16.0.9"), payload.get("privateIpv4Addresses"));

        activate(NetworkCapabilities.TRANSPORT_WIFI, link("172.32.0.9/12", "127.0.0.1/8"));
        Reply none = ask();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(none.value);
    }
}

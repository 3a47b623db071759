/*
 * Hosts the Flutter UI and answers five method channels (lifecycle, local network permission,
 * biometric guard, window security and LAN info). configureFlutterEngine binds each channel to a
 * static handler in the companion, and each handler calls back into the activity's private
 * helpers. Biometric requests share state through biometricCoordinator and the active prompt,
 * token and settler fields, and finishOnce is the single gate that clears that state and replies
 * to Dart. Local network permission calls queue in lanRequestCoordinator, so one launched dialog
 * answers all queued waiters. LAN info comes either from the active network directly or from a
 * network callback with a 500 ms fallback, and teardown settles any biometric or permission result
 * still pending.
 */
package com.brarazo.luci

import app.core.BiometricAuthCallback
import app.core.BiometricCoordinator
import app.core.BiometricFlag
import app.core.CallbackHolder
import app.core.LanInterfaceSnapshot
import app.core.LanNetworkCallback
import app.core.LanPendingRequest
import app.core.LanRequestCoordinator
import app.core.LanRequestTicket
import app.core.LanTransportProbe
import app.core.NetworkTransportType
import app.core.PermissionStatus
import app.core.ScrollCaptureCompat
import app.core.selectPrimaryLanInterface
import app.core.validOrNull

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.net.Inet4Address
import java.net.Inet6Address
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Extends FlutterFragmentActivity because BiometricPrompt is constructed with this activity, and
 * that constructor takes a FragmentActivity.
 */
class MainActivity : FlutterFragmentActivity() {
    /**
     * Each name must match the channel name used on the Dart side, or calls never reach the
     * handlers registered in configureFlutterEngine.
     */
    private val PERMISSION_CHANNEL = "com.brarazo.luci/local_network_permission"
    private val LIFECYCLE_CHANNEL = "com.brarazo.luci/app_lifecycle"
    private val BIOMETRIC_CHANNEL = "com.brarazo.luci/biometric_guard"
    private val SECURITY_CHANNEL = "com.brarazo.luci/app_security"
    private val NETWORK_INFO_CHANNEL = "com.brarazo.luci/network_info"

    /**
     * Both flags live in one private preferences file. The LAN key records that the permission
     * dialog was launched at least once, and classifyLocalNetworkPermissionState uses it to tell a
     * first-time denial from one that needs the settings screen.
     */
    private val SECURITY_PREFS_NAME = "yala_app_security_prefs"
    private val KEY_FLAG_SECURE_ENABLED = "flag_secure_enabled"
    private val KEY_LAN_PERMISSION_REQUESTED = "lan_permission_requested_v1"

    /**
     * checkSelfPermission, the rationale query and the launcher use this permission string only
     * after isLocalNetworkPermissionEnforced holds, so older systems never see it.
     */
    @Suppress("SpellCheckingInspection")
    private val ACCESS_LOCAL_NETWORK_PERMISSION =
        "android.permission.ACCESS_LOCAL_NETWORK"

    /**
     * Holds requestInFlight, requestId and the waiters list. It is changed by
     * processLocalNetworkRequest (reached through runOnUiThread), by the launcher result and by
     * teardown, so all of its updates run on the main thread.
     */
    private val lanRequestCoordinator = LanRequestCoordinator()

    // ─── Biometric Native Session State ───────────────────────────
    // These are isolated per native authentication invocation and reset
    // exactly once through the settle gate before the pending Flutter
    // Result is replied to.
    @JvmField
    val biometricCoordinator = BiometricCoordinator().apply { nextToken = 1L }
    /**
     * Prompt of the current request. Stop and teardown cancel it, and finishOnce sets it back to
     * null when the request settles.
     */
    @JvmField
    var activeBiometricPrompt: BiometricPrompt? = null
    /**
     * Token of the request whose settler is installed, where 0 means none. finishOnce clears
     * settler and token only when they belong to the token it is settling, so a late settle for an
     * older request cannot detach a newer one.
     */
    private var activeBiometricToken: Long = 0L
    /**
     * Closure over one request's token and pending Result that forwards to finishOnce. Stop and
     * teardown invoke it with a code, a message and the failed-touch count so Dart gets exactly
     * one reply through the gate.
     */
    private var activeBiometricSettler: ((String, String?, Int) -> Unit)? = null
    /**
     * Failed-touch count of the active request, reset to 0 when its prompt is set up. finishOnce
     * reports it when no explicit count is passed, and stop and teardown pass it along.
     */
    @JvmField
    var activeBiometricFailedTouches: Int = 0

    /**
     * Registered as a property initializer, so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. Every outcome, granted or not, goes to
     * onLocalNetworkPermissionLauncherResult.
     */
    private val localNetworkPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onLocalNetworkPermissionLauncherResult(granted)
        }

    // ─── Native Network Info ──────────────────────────────────────
    private fun getActiveLanInfoNative(result: MethodChannel.Result) {
        // Replies are posted to the main looper, so result.success runs on the platform thread
        // whichever thread reaches postResultOnce.
        val mainHandler = Handler(Looper.getMainLooper())
        // Whichever path first flips this from false to true is the only one allowed to reply. The
        // flag is shared with finishFallback and handed to LanNetworkCallback.
        val replied = AtomicBoolean(false)

        // Replies at most once: compareAndSet lets only the first caller through, and later calls
        // are dropped silently along with their payload.
        fun postResultOnce(result: MethodChannel.Result, payload: Map<String, Any?>?) {
            if (replied.compareAndSet(false, true)) {
                mainHandler.post {
                    try {
                        // Any exception from replying is swallowed, so a failed reply cannot throw
                        // on the main thread.
                        result.success(payload)
                    } catch (_: Exception) {
                    }
                }
            }
        }

        // The outer catch turns any unexpected failure into a null reply, so the Dart call still
        // gets an answer.
        try {
            // When no ConnectivityManager is available, the method replies null immediately and
            // does not register a callback.
            val cm = applicationContext.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as? ConnectivityManager
                ?: run {
                    postResultOnce(result, null)
                    return
                }

            // Capabilities and link properties are both null when there is no active network, and
            // that skips the direct path below.
            val activeNetwork = cm.activeNetwork
            val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }
            val props = activeNetwork?.let { cm.getLinkProperties(it) }

            // Active networks that are VPN or cellular are not read directly. Their flags are
            // carried into the probe instead.
            val isVpn = caps
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            val isCellular = caps
                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

            // Direct path: for a non-VPN, non-cellular active network whose link properties yield
            // a valid IPv4 address, the method answers at once without registering any callback.
            if (!isVpn && !isCellular && caps != null && props != null) {
                val snapshot = extractSnapshot(caps, props)
                if (snapshot != null) {
                    // Selection runs over a single-element list. If it rejects the snapshot, the
                    // reply is null and the callback path is not tried.
                    val selection = listOf(snapshot).selectPrimaryLanInterface(false, false)
                    postResultOnce(
                        result,
                        selection?.toPayload()
                    )
                    return
                }
            }

            // Transport types in one request are alternatives, so this matches any Wi-Fi or
            // Ethernet network, not only the active one.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build()

            // The probe carries the active network's VPN and cellular flags. Both the failure path
            // and finishFallback later read its currentPayload.
            val probe = LanTransportProbe(
                isVpn = isVpn,
                isCellular = isCellular
            )

            // The holder is filled in after construction, so finishFallback can unregister the
            // very same callback instance.
            val callbackHolder = CallbackHolder()
            val fallbackCompleted = AtomicBoolean(false)

            val callback = LanNetworkCallback(
                activity = this,
                probe = probe,
                delayedFallbackLaunched = fallbackCompleted,
                mainHandler = mainHandler,
                replied = replied,
                connectivityManager = cm,
                callbackHolder = callbackHolder,
                result = result
            )
            // This is set before registration, so the fallback that runs 500 ms later always finds
            // a callback to unregister.
            callbackHolder.callback = callback

            try {
                // API 26 added the overload that takes a Handler, so callback events arrive on the
                // main thread there. Older releases use the default callback thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cm.registerNetworkCallback(
                        request,
                        callback,
                        mainHandler
                    )
                } else {
                    cm.registerNetworkCallback(request, callback)
                }
            } catch (_: Exception) {
                // Registration failed, so unregistering is only a best-effort cleanup. The reply
                // then comes from whatever the probe already holds, or null if reading it throws.
                try {
                    cm.unregisterNetworkCallback(callback)
                } catch (_: Exception) {
                }
                try {
                    val fallbackPayload = probe.currentPayload()?.toPayload()
                    postResultOnce(result, fallbackPayload)
                } catch (_: Exception) {
                    postResultOnce(result, null)
                }
                return
            }

            // After 500 ms the fallback unregisters the callback and replies with the probe's
            // current payload, unless another path has already replied. This bounds how long Dart
            // waits when no callback event produces an answer.
            try {
                mainHandler.postDelayed(
                    {
                        finishFallback(
                            replied,
                            probe,
                            cm,
                            callbackHolder,
                            mainHandler,
                            result
                        )
                    },
                    500L
                )
            } catch (_: Exception) {
                postResultOnce(result, null)
            }
        } catch (_: Exception) {
            postResultOnce(result, null)
        }
    }

    /**
     * Returns null when no IPv4 address on the link passes validOrNull, which sends the caller on
     * to the network-callback path. Otherwise it combines that address with gateway, DHCP and
     * capability facts.
     */
    fun extractSnapshot(
        caps: NetworkCapabilities,
        props: LinkProperties
    ): LanInterfaceSnapshot? {
        val transport = extractTransport(caps)

        // Keeps each IPv4 link address that is neither loopback nor wildcard, paired with its text
        // form. IPv6 link addresses are dropped at this step.
        val privateIpv4Addresses = props.linkAddresses
            .mapNotNull { linkAddress ->
                val address = linkAddress.address as? Inet4Address
                    ?: return@mapNotNull null
                if (
                    address.isLoopbackAddress ||
                    address.isAnyLocalAddress
                ) {
                    return@mapNotNull null
                }
                linkAddress to address.hostAddress
            }

        // The first address that passes validation becomes the primary one;
        // the prefix length is only reported when it fits an IPv4 mask.
        val primaryPrivateIpv4 = privateIpv4Addresses
            .firstNotNullOfOrNull { (linkAddress, address) ->
                address?.takeIf { it.validOrNull() != null }?.let { validAddress ->
                    Triple(
                        validAddress,
                        linkAddress.prefixLength.takeIf { it in 0..32 },
                        privateIpv4Addresses.mapNotNull { validIpv4 ->
                            validIpv4.second?.validOrNull()
                        }.toSet()
                    )
                }
            }
            ?: return null

        // Scans routes for a default route that has a gateway. The first usable IPv4 gateway wins,
        // while a usable IPv6 gateway only sets a flag.
        var ipv4Gateway: String? = null
        var ipv6Gateway = false
        for (route in props.routes) {
            val defaultRoute = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> route.isDefaultRoute ||
                    (route.destination.address is Inet4Address &&
                        route.destination.prefixLength == 0)
                else -> route.isDefaultRoute
            }
            // hasGateway exists from API 29. Earlier releases can only test the nullable gateway
            // field.
            val hasGateway = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                route.hasGateway()
            } else {
                route.gateway != null
            }
            // Routes that are not default, or that lack a gateway, contribute nothing to either
            // result.
            if (!defaultRoute || !hasGateway || route.gateway == null) {
                continue
            }

            when (val gateway = route.gateway) {
                is Inet4Address -> {
                    if (
                        !gateway.isAnyLocalAddress &&
                        !gateway.isLoopbackAddress &&
                        ipv4Gateway == null
                    ) {
                        ipv4Gateway = gateway.hostAddress
                    }
                }

                is Inet6Address -> {
                    // Only the presence of an IPv6 gateway is recorded. Its address is never
                    // reported.
                    if (
                        !gateway.isAnyLocalAddress &&
                        !gateway.isLoopbackAddress
                    ) {
                        ipv6Gateway = true
                    }
                }
            }
        }

        // dhcpServerAddress exists from API 30. On older releases, or when the address is wildcard
        // or loopback, the DHCP server is reported as null.
        val dhcpServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            props.dhcpServerAddress
                ?.takeUnless { address ->
                    address.isAnyLocalAddress ||
                        address.isLoopbackAddress
                }
                ?.hostAddress
        } else {
            null
        }

        // interfaceName falls back to an empty string when LinkProperties has none. The validated
        // and internet flags come straight from the capabilities passed in.
        return LanInterfaceSnapshot(
            interfaceName = props.interfaceName.orEmpty(),
            transport = transport,
            hasValidatedInternet = caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ),
            hasInternet = caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ),
            ipv4Address = primaryPrivateIpv4.first,
            prefixLength = primaryPrivateIpv4.second,
            ipv4Gateway = ipv4Gateway,
            ipv4DhcpServer = dhcpServer,
            hasIpv6Gateway = ipv6Gateway,
            privateIpv4Addresses = primaryPrivateIpv4.third
        )
    }

    /**
     * The order of checks sets precedence when several transports are present. For example, a VPN
     * running over Wi-Fi reports VPN, and Ethernet wins over Wi-Fi.
     */
    fun extractTransport(caps: NetworkCapabilities): NetworkTransportType {
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkTransportType.VPN
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransportType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkTransportType.ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransportType.WIFI
            else -> NetworkTransportType.OTHER
        }
    }

    // ─── Local Network Permission Helpers ─────────────────────────
    private fun isLocalNetworkPermissionEnforced(): Boolean {
        // The permission is enforced only when the device runs API 37 or higher and the app also
        // targets 37 or higher. Otherwise every state check reports NOT_REQUIRED.
        return Build.VERSION.SDK_INT >= 37 &&
            applicationInfo.targetSdkVersion >= 37
    }

    /**
     * Any preferences failure reads as "never requested", which classifies a denial as retryable
     * rather than settings-required.
     */
    private fun hasRequestedLocalNetworkBefore(): Boolean {
        return try {
            getSharedPreferences(SECURITY_PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_LAN_PERMISSION_REQUESTED, false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The write uses apply, so it reaches disk asynchronously, but the in-memory value is visible
     * to the next read at once. Failures are ignored.
     */
    private fun markLocalNetworkRequested() {
        try {
            getSharedPreferences(SECURITY_PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LAN_PERMISSION_REQUESTED, true)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * If knownGranted is true, the state is GRANTED without checking. If it is false or null, the
     * live checkSelfPermission result decides.
     */
    private fun classifyLocalNetworkPermissionState(
        knownGranted: Boolean? = null
    ): PermissionStatus {
        if (!isLocalNetworkPermissionEnforced()) {
            return PermissionStatus.NOT_REQUIRED
        }

        val granted = knownGranted == true ||
            ContextCompat.checkSelfPermission(
                this,
                ACCESS_LOCAL_NETWORK_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED
        // The rationale is queried only when the permission is not granted, so a granted
        // permission never triggers that call.
        val shouldShowRationale = !granted &&
            ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_LOCAL_NETWORK_PERMISSION)
        val systemSdk = Build.VERSION.SDK_INT
        val targetSdk = applicationInfo.targetSdkVersion
        val hasRequestedBefore = hasRequestedLocalNetworkBefore()

        if (systemSdk < 37 || targetSdk < 37) {
            return PermissionStatus.NOT_REQUIRED
        }

        if (granted) return PermissionStatus.GRANTED

        // A denial stays retryable until the dialog has been launched once, and after that only
        // while the system still offers a rationale. For example, hasRequestedBefore true with
        // shouldShowRationale false gives DENIED_SETTINGS_REQUIRED, which tells Dart to use
        // openAppSettings.
        return when {
            !hasRequestedBefore -> PermissionStatus.DENIED_RETRYABLE
            shouldShowRationale -> PermissionStatus.DENIED_RETRYABLE
            else -> PermissionStatus.DENIED_SETTINGS_REQUIRED
        }
    }

    private fun handleLocalNetworkPermissionRequest(
        result: MethodChannel.Result,
        detailed: Boolean
    ) {
        // Hops to the UI thread, where the permission dialog is launched and lanRequestCoordinator
        // is changed.
        runOnUiThread { processLocalNetworkRequest(this, result, detailed) }
    }

    /**
     * Settles every queued waiter with the launcher's outcome, passing granted as knownGranted. A
     * result that arrives when no request is in flight, for example after teardown has reset the
     * coordinator, is ignored.
     */
    private fun onLocalNetworkPermissionLauncherResult(granted: Boolean) {
        val coordinator = lanRequestCoordinator
        if (coordinator.requestInFlight) {
            var waiters: List<LanPendingRequest> = emptyList()
            // The flag is cleared and the list copied and emptied before any reply, so a request
            // arriving afterwards starts a new round instead of joining this one.
            coordinator.requestInFlight = false
            if (coordinator.waiters.isNotEmpty()) {
                waiters = coordinator.waiters.toList()
                coordinator.waiters.clear()
            }
            if (waiters.isNotEmpty()) {
                settleLanWaiters(waiters, classifyLocalNetworkPermissionState(granted))
            }
        }
    }

    /**
     * Detailed waiters get the full state map, and plain ones get only the granted boolean. A
     * reply that throws is skipped, so the remaining waiters are still answered.
     */
    private fun settleLanWaiters(
        waiters: List<LanPendingRequest>,
        state: PermissionStatus
    ) {
        for (waiter in waiters) {
            try {
                if (waiter.detailed) {
                    waiter.result.success(buildLanStatePayload(state))
                } else {
                    waiter.result.success(state.granted)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Enforcement, request history and rationale are read live rather than taken from state.
     * shouldShowRationale is false whenever enforcement is off or the state is granted.
     */
    private fun buildLanStatePayload(
        state: PermissionStatus
    ): Map<String, Any?> {
        val enforced = isLocalNetworkPermissionEnforced()
        val hasRequestedBefore = hasRequestedLocalNetworkBefore()
        val shouldShowRationale = enforced && !state.granted &&
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                ACCESS_LOCAL_NETWORK_PERMISSION
            )

        return mapOf(
            "status" to state.label,
            "granted" to state.granted,
            "required" to enforced,
            "shouldShowRationale" to shouldShowRationale,
            "hasRequestedBefore" to hasRequestedBefore,
            "apiLevel" to Build.VERSION.SDK_INT,
            "targetSdk" to applicationInfo.targetSdkVersion
        )
    }

    /**
     * The static helpers receive the activity explicitly and reach its private members, which a
     * companion object is allowed to access.
     */
    companion object {
        @JvmStatic
        fun finishFallback(
            replied: AtomicBoolean,
            probe: LanTransportProbe,
            manager: ConnectivityManager,
            holder: CallbackHolder,
            handler: Handler,
            result: MethodChannel.Result
        ) {
            // Returns at once if another path already replied. Otherwise it claims the reply
            // before reading the probe, so the callback can no longer answer.
            if (!replied.compareAndSet(false, true)) {
                return
            }

            var payload: Map<String, Any?>? = null
            // finally makes sure the callback held in the holder is unregistered even if building
            // the payload throws.
            try {
                payload = try {
                    probe.currentPayload()?.toPayload()
                } catch (_: Exception) {
                    null
                }
            } finally {
                try {
                    holder.callback?.let { manager.unregisterNetworkCallback(it) }
                } catch (_: Exception) {
                }
            }

            // The reply goes through the main-thread handler passed in, just as postResultOnce
            // posts its replies.
            handler.post {
                try {
                    result.success(payload)
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Answers at once when no permission is needed or it is already granted, and answers
         * CANCELLED when the activity is finishing. Otherwise it queues the Result so that one
         * launched dialog answers every caller in the round.
         */
        private fun processLocalNetworkRequest(
            activity: MainActivity,
            result: MethodChannel.Result,
            detailed: Boolean
        ) {
            val currentState = activity.classifyLocalNetworkPermissionState()
            if (
                currentState == PermissionStatus.NOT_REQUIRED ||
                currentState == PermissionStatus.GRANTED
            ) {
                activity.settleLanWaiters(
                    listOf(LanPendingRequest(result, detailed)),
                    currentState
                )
                return
            }

            // A finishing or destroyed activity cannot show the dialog, so the caller gets
            // CANCELLED instead of waiting on a queue nobody will settle.
            if (activity.isFinishing || activity.isDestroyed) {
                activity.settleLanWaiters(
                    listOf(LanPendingRequest(result, detailed)),
                    PermissionStatus.CANCELLED
                )
                return
            }

            // Only the first waiter of a round starts the system dialog;
            // later waiters share its outcome.
            val coordinator = activity.lanRequestCoordinator
            coordinator.waiters.add(
                LanPendingRequest(
                    result = result,
                    detailed = detailed
                )
            )
            // requestId increases once per round, and the ticket records it. For example, the
            // first call gets id 1 and launches; a second call while that round is in flight also
            // gets id 1 but does not launch.
            val decision = if (!coordinator.requestInFlight) {
                coordinator.requestInFlight = true
                coordinator.requestId += 1L
                LanRequestTicket(coordinator.requestId, true)
            } else {
                LanRequestTicket(coordinator.requestId, false)
            }

            if (!decision.shouldLaunch) return

            // Marked before launching, so even a launch that throws counts as a previous request
            // in later classifications.
            activity.markLocalNetworkRequested()

            try {
                activity.localNetworkPermissionLauncher.launch(
                    activity.ACCESS_LOCAL_NETWORK_PERMISSION
                )
            } catch (e: Exception) {
                var waiters: List<LanPendingRequest> = emptyList()
                // Only the round that launched may clear the queue. If teardown already bumped
                // requestId or a result settled the round, nothing is taken and no waiter gets an
                // error here.
                if (coordinator.requestInFlight && decision.id == coordinator.requestId) {
                    coordinator.requestInFlight = false
                    if (coordinator.waiters.isNotEmpty()) {
                        waiters = coordinator.waiters.toList()
                        coordinator.waiters.clear()
                    }
                }

                // A launch failure reaches each waiter as a PERMISSION_LAUNCH_FAILED channel error
                // carrying the exception message. Every other outcome replies with a status value
                // instead.
                for (waiter in waiters) {
                    try {
                        waiter.result.error(
                            "PERMISSION_LAUNCH_FAILED",
                            e.message,
                            null
                        )
                    } catch (_: Exception) {
                    }
                }
            }
        }

        /**
         * Builds the prompt's text, confirmation mode, allowed authenticators and, when needed,
         * the cancel button.
         */
        @JvmStatic
        fun buildPromptInfo(
            title: String,
            description: String,
            requireConfirmation: Boolean,
            subtitle: String,
            allowDeviceCredential: Boolean,
            allowBiometric: Boolean,
            biometricAuthenticators: Int,
            cancelButtonText: String,
            preferDeviceCredentialOnly: Boolean
        ): BiometricPrompt.PromptInfo {
            val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setConfirmationRequired(requireConfirmation)

            if (subtitle.isNotEmpty()) {
                builder.setSubtitle(subtitle)
            }

            // DEVICE_CREDENTIAL on its own, and mixed with a caller-chosen biometric class, is
            // only used from API 30. Below that, allowing the credential falls back to
            // BIOMETRIC_WEAK or DEVICE_CREDENTIAL. For example, allowDeviceCredential and
            // allowBiometric with BIOMETRIC_WEAK on API 30 give BIOMETRIC_WEAK or
            // DEVICE_CREDENTIAL, and no cancel button is set.
            val authenticators = when {
                preferDeviceCredentialOnly &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                }

                allowDeviceCredential &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    if (allowBiometric) {
                        biometricAuthenticators or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    } else {
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    }
                }

                allowDeviceCredential -> {
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                }

                else -> biometricAuthenticators
            }

            builder.setAllowedAuthenticators(authenticators)

            // Only set a negative/cancel button for protected methods that do
            // not include DEVICE_CREDENTIAL. Credential-capable prompts use the
            // framework-owned cancellation footer.
            if (
                (authenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0
            ) {
                builder.setNegativeButtonText(cancelButtonText)
            }

            return builder.build()
        }

        /**
         * Single settle gate: it replies only while the coordinator is in progress, not yet
         * settled and current on this token, so duplicate or stale settles are ignored. It resets
         * the prompt state before replying. The default failedTouches is read from the activity
         * when the call is made.
         */
        @JvmStatic
        fun finishOnce(
            activity: MainActivity,
            token: Long,
            result: MethodChannel.Result,
            code: String,
            message: String? = null,
            failedTouches: Int = activity.activeBiometricFailedTouches
        ) {
            val coordinator = activity.biometricCoordinator
            if (coordinator.inProgress && !coordinator.settled && token == coordinator.currentToken) {
                coordinator.settled = true
                coordinator.inProgress = false
                coordinator.promptShown = false
                activity.activeBiometricPrompt = null
                // Settler and token are cleared only when they still belong to this token, so a
                // newer request's settler survives.
                if (activity.activeBiometricToken == token) {
                    activity.activeBiometricSettler = null
                    activity.activeBiometricToken = 0L
                }
                // The payload always carries code and failedTouches, and it includes message only
                // when one is given.
                val payload = HashMap<String, Any?>()
                payload["code"] = code
                payload["failedTouches"] = failedTouches
                if (message != null) {
                    payload["message"] = message
                }
                try {
                    result.success(payload)
                } catch (_: Exception) {
                }
            }
        }

        private fun handleBiometricCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "checkBiometricAvailability" -> {
                    result.success(activity.checkBiometricAvailabilityNative())
                }
                "authenticateBiometric" -> {
                    // Missing or blank texts fall back to defaults after trimming. The hint stays
                    // empty in that case, and buildPromptInfo then sets no subtitle.
                    val reason = (call.argument<String>("reason") ?: "")
                        .trim()
                        .ifEmpty { "Verify your identity to continue" }
                    val signInTitle = (call.argument<String>("signInTitle") ?: "")
                        .trim()
                        .ifEmpty { "Biometric Verification" }
                    val signInHint = (call.argument<String>("signInHint") ?: "").trim()
                    val cancelButton = (call.argument<String>("cancelButton") ?: "")
                        .trim()
                        .ifEmpty { "Cancel" }
                    // sensitiveTransaction defaults to true and becomes the prompt's
                    // requireConfirmation. A maxFailedTouches that is missing, zero or negative
                    // becomes 4.
                    val biometricOnly = call.argument<Boolean>("biometricOnly") ?: false
                    val sensitiveTransaction =
                        call.argument<Boolean>("sensitiveTransaction") ?: true
                    val maxFailedTouches =
                        call.argument<Int>("maxFailedTouches")
                            ?.takeIf { it > 0 }
                            ?: 4

                    activity.authenticateBiometricNative(
                        reason,
                        signInTitle,
                        signInHint,
                        cancelButton,
                        biometricOnly,
                        sensitiveTransaction,
                        maxFailedTouches,
                        result
                    )
                }
                "stopAuthentication" -> {
                    try {
                        val activePrompt = activity.activeBiometricPrompt
                        val activeAuthentication = activity.biometricCoordinator
                        // A stop settles the request only when its prompt has been shown or no
                        // prompt object exists yet. A request whose prompt exists but is not yet
                        // marked shown is not settled here.
                        val requestToken = if (
                            activeAuthentication.inProgress &&
                            !activeAuthentication.settled &&
                            (activeAuthentication.promptShown || activePrompt == null)
                        ) {
                            activeAuthentication.currentToken
                        } else null
                        // The token must also match activeBiometricToken, so a settler that
                        // belongs to another request is never invoked.
                        if (
                            requestToken != null &&
                            requestToken == activity.activeBiometricToken
                        ) {
                            activity.activeBiometricSettler?.invoke(
                                "systemCanceled",
                                "Biometric verification was stopped.",
                                activity.activeBiometricFailedTouches
                            )
                        }
                        // Cancellation comes after settling, so Dart already holds systemCanceled,
                        // and any later settle for this token is dropped by finishOnce's gate.
                        activePrompt?.cancelAuthentication()
                        result.success(true)
                    } catch (e: Exception) {
                        // On failure the prompt-shown condition is dropped: any unsettled current
                        // token with a matching settler is settled, then the prompt reference is
                        // cleared and false is returned.
                        val token = activity.biometricCoordinator
                            .takeIf {
                                it.inProgress &&
                                    !it.settled &&
                                    it.currentToken != 0L
                            }
                            ?.currentToken
                        if (
                            token != null &&
                            token == activity.activeBiometricToken
                        ) {
                            activity.activeBiometricSettler?.invoke(
                                "systemCanceled",
                                "Biometric verification was stopped.",
                                activity.activeBiometricFailedTouches
                            )
                        }
                        activity.activeBiometricPrompt = null
                        result.success(false)
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        private fun handlePermissionCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "checkLocalNetworkPermission" -> {
                    val state = activity.classifyLocalNetworkPermissionState()
                    result.success(state.granted)
                }

                "requestLocalNetworkPermission" -> {
                    activity.handleLocalNetworkPermissionRequest(
                        result,
                        detailed = false
                    )
                }

                "getLocalNetworkPermissionState" -> {
                    result.success(
                        activity.buildLanStatePayload(
                            activity.classifyLocalNetworkPermissionState()
                        )
                    )
                }

                "requestLocalNetworkPermissionDetailed" -> {
                    activity.handleLocalNetworkPermissionRequest(
                        result,
                        detailed = true
                    )
                }

                "openAppSettings" -> {
                    try {
                        // Opens the app's own details screen in Settings, where a
                        // settings-required permission can be granted. It returns true once
                        // startActivity does not throw.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.fromParts("package", activity.packageName, null)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("SETTINGS_ERROR", e.message, null)
                    }
                }

                else -> result.notImplemented()
            }
        }

        private fun handleLifecycleCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "exitApp" -> {
                    try {
                        // Minimize first, then finish
                        activity.moveTaskToBack(true)
                        // finish ends this activity after it has moved to the back; the process
                        // itself is not ended here.
                        activity.finish()
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("EXIT_ERROR", e.message, null)
                    }
                }
                "moveTaskToBack" -> {
                    try {
                        // Returns the framework's boolean, which is false when the task could not
                        // be moved.
                        val moved = activity.moveTaskToBack(true)
                        result.success(moved)
                    } catch (e: Exception) {
                        result.error("MOVE_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        private fun handleSecurityCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "setFlagSecureEnabled" -> {
                    // A missing argument turns protection off. The flag is applied on the UI
                    // thread, and the reply says whether applying it completed without an
                    // exception.
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    activity.runOnUiThread {
                        result.success(activity.setFlagSecureState(enabled))
                    }
                }

                "isFlagSecureEnabled" -> {
                    // Reports the window's actual flag, not the stored preference.
                    result.success(activity.isFlagSecureActive())
                }

                else -> result.notImplemented()
            }
        }

        private fun handleNetworkInfoCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            if (call.method == "getActiveLanInfo") {
                activity.getActiveLanInfoNative(result)
            } else {
                result.notImplemented()
            }
        }
    }

    // ─── Biometric Native Availability Check ──────────────────────
    // On API 30+ BiometricManager reports device-credential support; older
    // releases fall back to the keyguard's secure state.
    private fun hasDeviceCredentialNative(biometricManager: BiometricManager): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                ) == BiometricManager.BIOMETRIC_SUCCESS
            }
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            keyguardManager != null && keyguardManager.isDeviceSecure
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Probes BIOMETRIC_WEAK, BIOMETRIC_STRONG and the device credential, then picks one status by
     * priority: enrolled biometrics, then credential only, then a temporary hardware problem, then
     * a security-update error, and otherwise noCredentialsSet.
     */
    private fun checkBiometricAvailabilityNative(): Map<String, Any?> {
        val biometricManager = BiometricManager.from(this)

        val anyBiometricStatus = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        val strongStatus = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        val hasStrong = strongStatus == BiometricManager.BIOMETRIC_SUCCESS
        val hasWeak = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS
        // canCheckBiometrics is true whenever hardware exists, even with nothing enrolled. For
        // example, a device with a sensor, no enrolled fingerprints and a PIN gives
        // canCheckBiometrics true, hasEnrolled false, isDeviceSupported true and the status
        // deviceCredentialOnly.
        val canCheckBiometrics = anyBiometricStatus != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        val hasEnrolled = anyBiometricStatus == BiometricManager.BIOMETRIC_SUCCESS
        val hasDeviceCredential = hasDeviceCredentialNative(biometricManager)
        val isDeviceSupported = hasEnrolled || hasDeviceCredential

        val statusCode = when {
            hasEnrolled -> "success"
            hasDeviceCredential -> "deviceCredentialOnly"
            anyBiometricStatus == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                "biometricHardwareTemporarilyUnavailable"
            anyBiometricStatus == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
                "deviceError"
            else -> "noCredentialsSet"
        }

        return mapOf(
            "canCheckBiometrics" to canCheckBiometrics,
            "isDeviceSupported" to isDeviceSupported,
            "hasStrong" to hasStrong,
            "hasWeak" to hasWeak,
            "hasEnrolled" to hasEnrolled,
            "hasDeviceCredential" to hasDeviceCredential,
            "statusCode" to statusCode
        )
    }

    // ─── Biometric Native Auth Flow ───────────────────────────────
    private fun authenticateBiometricNative(
        reason: String,
        signInTitle: String,
        signInHint: String,
        cancelButtonText: String,
        biometricOnly: Boolean,
        sensitiveTransaction: Boolean,
        maxFailedTouches: Int,
        result: MethodChannel.Result
    ) {
        // Claims a fresh token only when nothing is in progress, resetting settled,
        // cancelRequested, promptShown and fallbackStarted for it. nextToken starts at 1, so a
        // claimed token is never 0, the value that means "no active request".
        val coordinator = this.biometricCoordinator
        val requestToken: Long? = if (coordinator.inProgress) {
            null
        } else {
            val nextToken = coordinator.nextToken
            coordinator.nextToken = nextToken + 1L
            coordinator.currentToken = nextToken
            coordinator.inProgress = true
            coordinator.settled = false
            coordinator.cancelRequested = false
            coordinator.promptShown = false
            coordinator.fallbackStarted = false
            nextToken
        }

        // Reply to an overlapping request without mutating the active
        // request's settle gate, prompt, or pending Result.
        if (requestToken == null) {
            result.success(
                mapOf(
                    "code" to "authInProgress",
                    "message" to "An authentication prompt is already in progress.",
                    "failedTouches" to 0
                )
            )
            return
        }

        val manager = BiometricManager.from(this)
        val biometricStatus = manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        val canUseBiometric = biometricStatus == BiometricManager.BIOMETRIC_SUCCESS

        val hasDeviceCredential = hasDeviceCredentialNative(manager)
        // biometricOnly excludes the device credential even when one is set up.
        val allowDeviceCredential = hasDeviceCredential && !biometricOnly

        // Neither biometrics nor an allowed device credential is available.
        if (!canUseBiometric && !allowDeviceCredential) {
            // Settle the just-created active state before returning a status
            // that never starts or hands off to system authentication UI.
            if (
                biometricCoordinator.inProgress &&
                !biometricCoordinator.settled &&
                requestToken == biometricCoordinator.currentToken
            ) {
                // Only the coordinator is reset here, because no settler or active token has been
                // installed for this request yet.
                biometricCoordinator.settled = true
                biometricCoordinator.inProgress = false
                biometricCoordinator.promptShown = false
            }
            // When biometricOnly is off, a missing credential is reported first as
            // noCredentialsSet; otherwise the biometric status picks the code. For example,
            // biometricOnly with no fingerprints enrolled gives noBiometricsEnrolled.
            val code = when {
                !biometricOnly && !hasDeviceCredential -> "noCredentialsSet"
                biometricStatus == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                    "noBiometricHardware"
                biometricStatus == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                    "noBiometricsEnrolled"
                biometricStatus == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
                    "deviceError"
                biometricStatus == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                    "biometricHardwareTemporarilyUnavailable"
                else -> "unknownError"
            }
            result.success(mapOf("code" to code, "failedTouches" to 0))
            return
        }

        // Token and counter are installed before the prompt exists, so teardown during setup can
        // still settle this request through its settler.
        activeBiometricToken = requestToken
        activeBiometricFailedTouches = 0

        // Use a local value so the listener cannot later read a replacement
        // request's counter.
        val failureCounter = BiometricFlag()

        // The settler captures this request's token and Result, so invoking it later can only
        // settle this request through finishOnce.
        activeBiometricSettler = { code, message, failedTouches ->
            finishOnce(this, requestToken, result, code, message, failedTouches)
        }

        try {
            // preferDeviceCredentialOnly is fixed to false, and biometrics use BIOMETRIC_WEAK. The
            // prompt therefore offers weak biometrics, the device credential, or both, depending
            // on what is available and allowed.
            val promptInfo = buildPromptInfo(
                title = signInTitle,
                description = reason,
                requireConfirmation = sensitiveTransaction,
                subtitle = signInHint,
                allowDeviceCredential = allowDeviceCredential,
                allowBiometric = canUseBiometric,
                biometricAuthenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK,
                cancelButtonText = cancelButtonText,
                preferDeviceCredentialOnly = false
            )

            val executor = ContextCompat.getMainExecutor(this)

            val callback = BiometricAuthCallback(
                this,
                requestToken,
                result,
                allowDeviceCredential,
                maxFailedTouches,
                failureCounter,
                canUseBiometric,
                hasDeviceCredential,
                signInTitle,
                reason,
                sensitiveTransaction,
                signInHint,
                canUseBiometric,
                cancelButtonText
            )

            // The prompt is stored before authenticate is called, so stop and teardown can cancel
            // it.
            val prompt = BiometricPrompt(this, executor, callback)
            activeBiometricPrompt = prompt
            prompt.authenticate(promptInfo)
            biometricCoordinator.promptShown = true
        } catch (e: Exception) {
            // Never leave a started authentication session pending in Dart.
            finishOnce(
                this,
                requestToken,
                result,
                "unknownError",
                e.message,
                activeBiometricFailedTouches
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applies the stored FLAG_SECURE choice right after super.onCreate has set up the window.
        applyFlagSecure(isFlagSecureEnabledCached())
        unlockHighRefreshRate()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs once onCreate has finished, so the android.R.id.content view can be found.
        setupScrollCaptureSupport()
    }

    override fun onResume() {
        super.onResume()
        // Re-apply FLAG_SECURE on every resume from the persisted setting.
        applyFlagSecure(isFlagSecureEnabledCached())

        // Repeated calls are cheap: unlockHighRefreshRate rewrites window attributes only when the
        // preferred mode changes, and scroll-capture setup only sets flags on views.
        unlockHighRefreshRate()
        setupScrollCaptureSupport()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            unlockHighRefreshRate()
            setupScrollCaptureSupport()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwards the low-memory signal to Dart through the engine's system channel. Nothing
        // happens when no engine is attached.
        val engine = flutterEngine ?: return
        engine.systemChannel?.sendMemoryPressureWarning()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Every channel is bound to this engine's messenger, and every handler passes this
        // activity to its static dispatcher.
        val messenger: BinaryMessenger = flutterEngine.dartExecutor.binaryMessenger

        // Lifecycle channel: moveTaskToBack + exitApp
        MethodChannel(messenger, LIFECYCLE_CHANNEL)
            .setMethodCallHandler { call, result -> handleLifecycleCall(this, call, result) }

        // Local Network Access permission channel
        MethodChannel(messenger, PERMISSION_CHANNEL)
            .setMethodCallHandler { call, result -> handlePermissionCall(this, call, result) }

        // Biometric guard channel
        MethodChannel(messenger, BIOMETRIC_CHANNEL)
            .setMethodCallHandler { call, result -> handleBiometricCall(this, call, result) }

        // App security channel (screen-capture / screenshot protection)
        MethodChannel(messenger, SECURITY_CHANNEL)
            .setMethodCallHandler { call, result -> handleSecurityCall(this, call, result) }

        // Network information channel (LAN interface reader)
        MethodChannel(messenger, NETWORK_INFO_CHANNEL)
            .setMethodCallHandler { call, result -> handleNetworkInfoCall(this, call, result) }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Pending work is settled before super runs, while the engine is still attached to receive
        // the replies.
        retireActiveBridgesOnTeardown(
            "Flutter engine detached while authentication was in progress."
        )
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onDestroy() {
        // Both teardown paths may run. The second finds nothing pending, because the first settled
        // the gate and emptied the queue.
        retireActiveBridgesOnTeardown(
            "Activity destroyed while authentication was in progress."
        )
        super.onDestroy()
    }

    /**
     * Cancels any unsettled biometric request with systemCanceled and the given reason, then
     * answers CANCELLED to every queued local network permission waiter.
     */
    private fun retireActiveBridgesOnTeardown(reason: String) {
        val authenticationToken: Long? = this.biometricCoordinator
            .takeIf { it.inProgress && !it.settled && it.currentToken != 0L }
            ?.currentToken

        val prompt = activeBiometricPrompt

        if (
            authenticationToken != null &&
            authenticationToken == activeBiometricToken
        ) {
            activeBiometricSettler?.invoke(
                "systemCanceled",
                reason,
                activeBiometricFailedTouches
            )
        }

        try {
            prompt?.cancelAuthentication()
        } catch (_: Exception) {
        }

        activeBiometricPrompt = null
        activeBiometricSettler = null

        var lanWaiters: List<LanPendingRequest> = emptyList()
        if (lanRequestCoordinator.requestInFlight || lanRequestCoordinator.waiters.isNotEmpty()) {
            // requestId is bumped so an old round's ticket no longer matches. A late launcher
            // result then finds requestInFlight false and is ignored.
            lanRequestCoordinator.requestId += 1L
            lanRequestCoordinator.requestInFlight = false
            if (lanRequestCoordinator.waiters.isNotEmpty()) {
                lanWaiters = lanRequestCoordinator.waiters.toList()
                lanRequestCoordinator.waiters.clear()
            }
        }

        if (lanWaiters.isNotEmpty()) {
            settleLanWaiters(
                lanWaiters,
                PermissionStatus.CANCELLED
            )
        }
    }

    /**
     * Selects the display mode with the highest refresh rate at the current
     * physical resolution and makes it the window's preferred mode.
     */
    private fun unlockHighRefreshRate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Activity.display exists from API 30. Earlier releases use the deprecated
                // defaultDisplay.
                val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    this.display
                } else {
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay
                }

                if (display != null) {
                    val currentMode = display.mode
                    val allModes = display.supportedModes

                    if (allModes != null) {
                        // Filter allModes to only those matching currentMode's physical width & height
                        val matchingModes = allModes.filter { mode ->
                            mode.physicalWidth == currentMode.physicalWidth &&
                            mode.physicalHeight == currentMode.physicalHeight
                        }

                        // Find the mode with the highest refresh rate
                        var bestMatchingMode = matchingModes.maxByOrNull { it.refreshRate }

                        // If no mode matches the current resolution, take the highest refresh rate among all modes
                        if (bestMatchingMode == null && allModes.isNotEmpty()) {
                            bestMatchingMode = allModes.maxByOrNull { it.refreshRate }
                        }

                        // For example, modes of 1080x2400 at 60 and 120 Hz plus 720x1600 at 90 Hz,
                        // with 1080x2400 current, pick the 120 Hz mode.
                        if (bestMatchingMode != null) {
                            val params = window.attributes
                            // Attributes are reassigned only when the preferred mode actually
                            // changes, so repeated calls do not rewrite the window attributes.
                            if (params.preferredDisplayModeId != bestMatchingMode.modeId) {
                                params.preferredDisplayModeId = bestMatchingMode.modeId
                                window.attributes = params
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Marks the decor view, the content root and every descendant as scroll containers, and on API
     * 31+ enables scroll capture on each through ScrollCaptureCompat. Any exception stops the pass
     * silently.
     */
    private fun setupScrollCaptureSupport() {
        try {
            window.decorView.isScrollContainer = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ScrollCaptureCompat.enableWindowScrollCapture(window.decorView)
            }

            val contentRoot = findViewById<View>(android.R.id.content) ?: return
            contentRoot.isScrollContainer = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ScrollCaptureCompat.enableScrollCapture(contentRoot)
            }
            if (contentRoot is ViewGroup) {
                enableScrollCaptureRecursively(contentRoot)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Walks the view tree depth-first. Views added later are covered only on the next resume or
     * focus gain.
     */
    private fun enableScrollCaptureRecursively(group: ViewGroup) {
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            child.isScrollContainer = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ScrollCaptureCompat.enableScrollCapture(child)
            }
            if (child is ViewGroup) {
                enableScrollCaptureRecursively(child)
            }
        }
    }

    // ─── FLAG_SECURE Helpers ──────────────────────────────────────
    private fun isFlagSecureEnabledCached(): Boolean {
        // Defaults to off when the key is missing or preferences cannot be read.
        return try {
            getSharedPreferences(SECURITY_PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_FLAG_SECURE_ENABLED, false)
        } catch (_: Exception) {
            false
        }
    }

    private fun isFlagSecureActive(): Boolean {
        return try {
            (window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Changes the flag only when it differs from the window's current state. Returns whether the
     * check and the change completed without an exception.
     */
    private fun applyFlagSecure(enabled: Boolean): Boolean {
        return try {
            val actualEnabled = isFlagSecureActive()
            when {
                enabled && !actualEnabled -> {
                    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                }
                !enabled && actualEnabled -> {
                    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun setFlagSecureState(enabled: Boolean): Boolean {
        // Persist first so the apply below (or a later onResume apply) sees
        // the desired state.
        try {
            getSharedPreferences(SECURITY_PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FLAG_SECURE_ENABLED, enabled)
                .apply()
        } catch (_: Exception) {
        }

        // The return value reflects applying the flag to the window, not the persisted write.
        return applyFlagSecure(enabled)
    }
}

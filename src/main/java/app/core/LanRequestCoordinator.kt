/*
 * Local network permission requests: the coordinator queues the callers of one round, each ticket
 * records the round a caller joined and whether that caller launches the dialog.
 */
package app.core

import io.flutter.plugin.common.MethodChannel

class LanRequestCoordinator {
    var requestInFlight = false
    var requestId = 0L
    val waiters = mutableListOf<LanPendingRequest>()
}

class LanRequestTicket(val id: Long, val shouldLaunch: Boolean)

/** A queued caller: detailed callers get the state map, the others the granted boolean. */
class LanPendingRequest(val result: MethodChannel.Result, val detailed: Boolean)

/*
 * Holds per-door state: software version, board, device config and a Log-to-Evt map whose entries
 * may vanish once a Log key is no longer referenced.
 */
package z9.drivers.fath.tanlock

import java.util.WeakHashMap

import z9.drivers.fath.tanlock.api.om.Log
import z9.drivers.fath.tanlock.om.TanLockDoorDevModConfig
import z9.om.evt.Evt

class TanLockDoorStateExtension {
    val savedLogsCache = WeakHashMap<Log, Evt>()

    var softwareVersion: String? = null
    var board: String? = null

    var tanLockDoorDevModConfig: TanLockDoorDevModConfig? = null
}

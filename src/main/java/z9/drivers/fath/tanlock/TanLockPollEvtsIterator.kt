/*
 * Holds a polling position as a sequence number, plus the flag that hasMore reports.
 */
package z9.drivers.fath.tanlock

import z9.drivers.apisync.ApiSyncPollEvtsIterator

class TanLockPollEvtsIterator : ApiSyncPollEvtsIterator {
    var sqn: Int = 0
    var hasMore: Boolean = true

    override fun hasMore() = hasMore
}

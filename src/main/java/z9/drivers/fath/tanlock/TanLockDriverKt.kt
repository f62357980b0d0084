package z9.drivers.fath.tanlock

import org.apache.logging.log4j.Logger
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.User
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TanLockDriver::class.java, "z9.drivers.fath.tanlock", "TanLockDriver")

private const val READ_ONLY = false

/**
 * setOf keeps insertion order, so classIndex 0 is User and 1 is Medium. User pages finish before
 * Medium starts.
 */
const val SELECTIVE_DELETE_PAGE_SIZE = 1000

const val TIME_DELTA_THRESHOLD = 5_000L

// Entity classes handled by selective delete, in iteration order
val selectiveDeleteClasses = setOf(
        User::class.java,
        Medium::class.java
)

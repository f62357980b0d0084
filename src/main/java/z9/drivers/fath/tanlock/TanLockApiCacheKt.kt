package z9.drivers.fath.tanlock

import org.apache.logging.log4j.Logger
import z9.drivers.fath.tanlock.api.om.Medium
import z9.drivers.fath.tanlock.api.om.User
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(TanLockApiCache::class.java, "z9.drivers.fath.tanlock", "TanLockApiCache")

/**
 * A null id throws NullPointerException. Any type other than User or Medium throws
 * IllegalArgumentException.
 */
fun getId(o: Any): Int {
    if (o is User) {
        return o.id!!
    }
    if (o is Medium) {
        return o.id!!
    }

    throw IllegalArgumentException(o::class.java.toString())
}

package z9.drivers.fath.tanlock

import org.apache.logging.log4j.Logger
import z9.drivers.fath.tanlock.om.TanLockDoorDevModConfig
import z9.om.dev.types.Door
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2TanLock::class.java, "z9.drivers.fath.tanlock", "Domain2TanLock")

const val NO_PII = false

/**
 * Null when the door has no config, or has a config of any other type.
 */
fun getTanLockDoorDevModConfig(door: Door): TanLockDoorDevModConfig? =
        door.devModConfig as? TanLockDoorDevModConfig

/**
 * Fractions truncate toward zero (2.9 gives 2). Long, String and null all give null.
 */
private fun toInt(o: Any?): Int? {
    return when (o) {
        is Int -> o
        is Double -> o.toInt()
        is Float -> o.toInt()
        else -> null
    }
}

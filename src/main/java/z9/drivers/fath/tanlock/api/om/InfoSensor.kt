/*
 * Immutable holder of three boolean flags: motor, lock and handle.
 */
package z9.drivers.fath.tanlock.api.om

data class InfoSensor(val motor: Boolean, val lock: Boolean, val handle: Boolean)

/*
 * Immutable pair of boolean flags, r0 and r1, with value equality.
 */
package z9.drivers.fath.tanlock.api.om

data class InfoRelais(val r0: Boolean, val r1: Boolean)

/*
 * Immutable holder of offset and time strings, an invalid flag, and an integer stamp.
 */
package z9.drivers.fath.tanlock.api.om

data class InfoTime(val offset: String,	val invalid: Boolean, val stamp: Int, val time: String)

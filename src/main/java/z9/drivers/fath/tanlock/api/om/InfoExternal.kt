/*
 * Holds the info reply's external section as two boolean fields.
 */
package z9.drivers.fath.tanlock.api.om

data class InfoExternal(
    val s1: Boolean,
    val s2: Boolean
)

/*
 * Text identity fields from the device section of the info reply.
 */
package z9.drivers.fath.tanlock.api.om

data class InfoDevice(
    val contact: String,
    val name: String,
    val location: String,
    val serialno: String
)

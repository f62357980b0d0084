/*
 * Size and version string of one firmware image inside the Firmware reply.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class FirmwareVersion(
    @field:SerializedName("size")
    val size: Int,
    @field:SerializedName("version")
    val version: String
)

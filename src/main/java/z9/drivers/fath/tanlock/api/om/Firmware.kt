/*
 * Holds the firmware reply that getFirmware maps. The snake_case JSON keys go to camelCase fields,
 * the running and spare images are FirmwareVersion objects, and every field is nullable.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class Firmware(
    @field:SerializedName("status")
    val status: String? = null,
    @field:SerializedName("next_swap_type")
    val nextSwapType: String?,
    @field:SerializedName("running_confirmed")
    var runningConfirmed: Boolean?,
    @field:SerializedName("running")
    val running: FirmwareVersion?,
    @field:SerializedName("spare")
    val spare: FirmwareVersion?
)

/*
 * Reply to postUser and postMedium, holding the new record's id and status.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class IdResponse(
    @field:SerializedName("id")
    val id: Int,
    @field:SerializedName("status")
    val status: String?
)

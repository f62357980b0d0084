/*
 * Holds a status string and a message, both declared non-null.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class StatusResponse(
  @SerializedName("status") val status: String,
  @SerializedName("message") val message: String
)

/*
 * Models a medium tied to a user id; id may be null, and type is an integer code.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class Medium(
  @SerializedName("id") val id: Int?,
  @SerializedName("data") val data: String,
  @SerializedName("user_id") val userId: Int,
  @SerializedName("type") val type: Int
)

/*
 * Holds a required time integer with optional set and sync values.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class Time(
  @SerializedName("set") val set: Boolean? = null,
  @SerializedName("time") val time: Int,
  @SerializedName("sync") val sync: Int? = null
)

/*
 * Models one page of log entries that Gson fills from the annotated JSON keys.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class LogList(
  @SerializedName("total") val total: Int,
  @SerializedName("entries") val entries: List<Log>,
  @SerializedName("size") val size: Int,
  @SerializedName("pagesize") val pagesize: Int
)

/*
 * Holds sqn, name, ts and an untyped nullable info; SerializedName fixes each JSON key.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class Log (@SerializedName("sqn") val sqn: Int, @SerializedName("name") val name: String, @SerializedName("ts") val ts: Int, @SerializedName("info") val info: Any?)

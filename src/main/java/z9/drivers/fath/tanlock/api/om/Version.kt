/*
 * Gson model of a device version report: required version, hash, kernel and board strings, plus a
 * nullable status defaulting to null.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class Version(
    @SerializedName("status") val status: String? = null,
    @SerializedName("version") val version: String,
    @SerializedName("hash") val hash: String,
    @SerializedName("kernel") val kernel: String,
    @SerializedName("board") val board: String
)

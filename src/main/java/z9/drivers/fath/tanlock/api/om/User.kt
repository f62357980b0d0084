/*
 * Gson model of a user record: nullable id, required name and active flag.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String,
    @SerializedName("active") val active: Boolean
)

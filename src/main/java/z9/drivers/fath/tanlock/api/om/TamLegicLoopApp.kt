/*
 * Holds two nullable flags; initialized defaults to null when built in Kotlin.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class TamLegicLoopApp (
  @SerializedName("is_production") val isProduction: Boolean?,
  @SerializedName("initialized") val initialized: Boolean? = null
)

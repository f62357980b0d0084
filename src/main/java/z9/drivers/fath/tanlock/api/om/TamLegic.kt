/*
 * Holds four nullable flags named after medium kinds, so null can stand apart from an explicit
 * false.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class TamLegic (
  @SerializedName("simple_uid") val simpleUid: Boolean?,
  @SerializedName("legic_fs_uid") val legicFsUid: Boolean?,
  @SerializedName("inside_secure_uid") val insideSecureUid : Boolean?,
  @SerializedName("loop_app_card") val loopAppCard: Boolean?
)

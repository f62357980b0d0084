/*
 * Holds one optional name string, null unless the caller sets it.
 */
package z9.drivers.fath.tanlock.api.om

import com.google.gson.annotations.SerializedName

data class TestObj (
  @SerializedName("name") val name: String? = null
)

/*
 * Names the integer medium type codes, with zero as INVALID; const values are inlined wherever
 * they are used.
 */
package z9.drivers.fath.tanlock.api.om

object MediumType {
  const val INVALID: Int = 0
  const val INTERFLEX_DUMMY: Int = 1
  const val SIMPLE_UID: Int = 2
  const val LEGIC_FS_UID: Int = 3
  const val INSIDE_SECURE_ID: Int = 4
  const val LOOP_APP_CARD: Int = 5
  const val FINGERPRINT_SGU10: Int = 6
}

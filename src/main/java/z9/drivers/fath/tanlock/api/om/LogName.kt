/*
 * Names the kinds of log entry, each paired with the exact string that stands for it, and finds a
 * kind from that string.
 */
package z9.drivers.fath.tanlock.api.om

enum class LogName(val code: String) {
  MEDIUM_INPUT("MEDIUM_INPUT"),
  MEDIUM_PRESENTED("MEDIUM_PRESENTED"),
  AUTH("AUTH"),
  STARTUP("STARTUP"),
  LAL_LOCKED("LAL_LOCKED"),
  LAL_HANDLE("LAL_HANDLE"),
  DOTL_PRE_TIMEOUT("DOTL_PRE_TIMEOUT"),
  DOTL_TIMEOUT("DOTL_TIMEOUT"),
  EXT_CHANGED("EXT_CHANGED"),
  INPUT_START("INPUT_START"),
  INPUT_TIMEOUT("INPUT_TIMEOUT"),
  LOCK_NOT_OPENED("LOCK_NOT_OPENED"),
  LOCK_SECURE_STATE("LOCK_SECURE_STATE"),
  MOD_TRIGGER("MOD_TRIGGER"),
  MOTOR_DRIVE("MOTOR_DRIVE"),
  PREPARE_OPEN_TIMEOUT("PREPARE_OPEN_TIMEOUT"),
  PREPARE_OPEN("PREPARE_OPEN"),
  RELAIS_CHANGED("RELAIS_CHANGED"),
  SENSOR_ALARM_RECOVERED("SENSOR_ALARM_RECOVERED"),
  SENSOR_ALARM_TRIGGERED("SENSOR_ALARM_TRIGGERED"),
  SENSOR_LOST("SENSOR_LOST"),
  SENSOR_RECOVERED("SENSOR_RECOVERED"),
  SENSOR_TIMEOUT("SENSOR_TIMEOUT"),
  SSL_DOWNLOADER("SSL_DOWNLOADER"),
  TAM_ERROR("TAM_ERROR"),
  UPDATER("UPDATER");

  companion object {
    /**
     * Built once from all constants and keyed by code; each code equals its constant name, so no
     * two keys clash.
     */
    private val map = LogName.entries.associateBy(LogName::code)
    /**
     * Returns null for any string matching no code, including one in another letter case, so
     * callers must handle an unknown kind.
     */
    fun forString(code: String) = map[code]
  }
}

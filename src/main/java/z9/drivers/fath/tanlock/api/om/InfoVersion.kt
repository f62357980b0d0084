/*
 * Immutable holder of ten string version fields; data-class equality compares all ten.
 */
package z9.drivers.fath.tanlock.api.om

data class InfoVersion(val flavor: String, val date: String, val hwdesc: String, val software: String, val build: String, val branch: String, val firmware: String, val hash: String, val filesystem: String, val hardware: String)

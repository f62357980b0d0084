/*
 * Top-level object that getInfo builds from GET /rest/v1/info, with one property per nested
 * section.
 */
package z9.drivers.fath.tanlock.api.om

data class Info(
    val external: InfoExternal,
    val relais: InfoRelais,
    val sensor: InfoSensor,
    val time: InfoTime,
    val version: InfoVersion,
    val device: InfoDevice,
    val network: InfoNetwork
)

/*
 * Immutable holder for five string network fields and a dhcp flag.
 */
package z9.drivers.fath.tanlock.api.om

data class InfoNetwork(val netmask: String, val ip: String, val dns: String, val macaddr: String, val gateway: String, val dhcp: Boolean)

// Stand-in for the host program's device aspects.
package z9.om.dev.state;

public enum DevAspect { SOFTWARE_VERSION, EXTERNAL_0, MAC_ADDRESS, SERIAL_NUMBER, DOOR_UNLOCKED, DOOR_OPEN, SOFTWARE_UPDATE }

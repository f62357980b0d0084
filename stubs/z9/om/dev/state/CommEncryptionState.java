// Stand-in for the host program's communication encryption states.
package z9.om.dev.state;

public enum CommEncryptionState { ENCRYPTED, UNENCRYPTED }

// Stand-in for the host program's reasons for NoObfuscate.
package z9.obfuscation;

public enum NoObfuscateReason { REFLECTION, EXTERNAL }

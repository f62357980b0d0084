// Stand-in for the host program's annotation marking a class free to obfuscate.
package z9.obfuscation;

public @interface Obfuscate {
}

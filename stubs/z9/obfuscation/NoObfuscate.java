// Stand-in for the host program's annotation that keeps a class name for reflection.
package z9.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NoObfuscate {
    NoObfuscateReason reason();
}

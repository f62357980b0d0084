// Stand-in for the host program's logger factory: a log4j logger named package.name.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnobfuscatedLoggerFactory {
    public static Logger getLogger(Class<?> clazz, String pkg, String name) {
        return LogManager.getLogger(pkg + "." + name);
    }
}

// Stand-in for the Z9 platform: loggers named by package and simple name.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnobfuscatedLoggerFactory {
    public static Logger getLogger(Class<?> cls, String packageName, String simpleName) {
        return LogManager.getLogger(packageName + "." + simpleName);
    }
}

// Stand-in for the host platform: hands out loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message, Object... args) {
                Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                logger.log(Level.INFO, message, thrown);
            }

            public void error(String message) {
                logger.log(Level.SEVERE, message);
            }

            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }
        };
    }
}

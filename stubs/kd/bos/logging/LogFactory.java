// Stand-in for the host platform (kd.bos): the logger factory; loggers write "[LEVEL] <logger> msg" to standard error.
package kd.bos.logging;

import kd.bos.util.ExceptionUtils;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new ErrLog(cls.getName());
    }

    private static final class ErrLog implements Log {
        private final String name;

        ErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg) {
            System.err.println("[" + level + "] " + name + " " + msg);
        }

        public void info(String msg) {
            write("INFO", msg);
        }

        public void error(Throwable t) {
            write("ERROR", ExceptionUtils.getExceptionStackTraceMessage(t));
        }
    }
}

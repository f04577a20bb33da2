// Stand-in for the host platform: loggers; errors go to stderr with their stack trace, info is kept quiet.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void error(String message, Throwable throwable) {
                System.err.println("ERROR " + type.getName() + " " + message);
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        };
    }
}

package kd.bos.logging;

import java.io.PrintStream;

/** 平台替身：日志写到标准错误；系统属性 cosmic.log=info 时才输出 info。 */
public class LogFactory {
    private static final boolean INFO = "info".equalsIgnoreCase(System.getProperty("cosmic.log", "warn"));

    public static Log getLog(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        return new Log() {
            public void info(String msg) {
                if (INFO) {
                    print("INFO", msg, null);
                }
            }

            public void info(String msg, Object... args) {
                if (INFO) {
                    print("INFO", fill(msg, args), null);
                }
            }

            public void error(String msg) {
                print("ERROR", msg, null);
            }

            public void error(String msg, Object... args) {
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                print("ERROR", fill(msg, args), t);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", msg, t);
            }

            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }

            private void print(String level, String msg, Throwable t) {
                PrintStream err = System.err;
                err.println("[" + level + "] " + name + ": " + msg);
                // Stack traces are printed only when info output is on, so at the default level an
                // error with a throwable gives a single line, whereas a usual logger records the
                // trace with every error.
                if (t != null && INFO) {
                    t.printStackTrace(err);
                }
            }
        };
    }

    static String fill(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (msg != null && i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return msg == null ? null : sb.append(msg.substring(from)).toString();
    }
}

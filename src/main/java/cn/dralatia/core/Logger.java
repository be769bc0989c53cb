/*
 * Sends log lines to a native writer, tagged with the simple name of the class given to getLogger
 * ("default" when built with the public constructor) and a numeric level. Each level method turns
 * a null message into the text "null" and any other message into its toString().
 */
package cn.dralatia.core;

public class Logger {

    private String fullClazzName;
    private String simpleClazzName;

    public Logger() {
        fullClazzName= "default";
        simpleClazzName = "default";
    }

    private Logger(Class clazz) {
        fullClazzName = clazz.getCanonicalName();
        simpleClazzName = clazz.getSimpleName();
    }

    public static Logger getLogger(Class clazz) {
        return new Logger(clazz);
    }

    public void critical(Object message) {
        if (message == null) {
            write(simpleClazzName, "null", 0);
            return;
        }
        write(simpleClazzName, message.toString(), 0);
    }

    public void error(Object message) {
        if (message == null) {
            write(simpleClazzName, "null", 1);
            return;
        }
        write(simpleClazzName, message.toString(), 1);
    }

    public void warning(Object message) {
        if (message == null) {
            write(simpleClazzName, "null", 2);
            return;
        }
        write(simpleClazzName, message.toString(), 2);
    }

    public void notice(Object message) {
        if (message == null) {
            write(simpleClazzName, "null", 3);
            return;
        }
        write(simpleClazzName, message.toString(), 3);
    }

    public void info(Object message) {
        if (message == null) {
            write(simpleClazzName, "null", 4);
            return;
        }
        write(simpleClazzName, message.toString(), 4);
    }

    public void debug(Object message) {
        if (message == null) {
            write(simpleClazzName, "null", 5);
            return;
        }
        write(simpleClazzName, message.toString(), 5);
    }

    /**
     * Levels run from 0 to 5 across critical, error, warning, notice, info and debug, as passed by
     * the methods above.
     */
    private native void write(String clazzName, String message, int level);

}

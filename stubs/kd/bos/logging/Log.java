// Stand-in for the host platform's log (kd.bos): lines go to standard error, {} placeholders filled in order.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        write("INFO", message);
    }

    public void error(String message) {
        write("ERROR", message);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message + ": " + e);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e));
    }

    private void write(String level, String message) {
        System.err.println(level + " " + name + " - " + message);
    }
}

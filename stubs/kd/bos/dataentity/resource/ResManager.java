// Stand-in for the host platform's resource lookup (kd.bos): the given text, formatted with its arguments ("%s" and "{0}" alike).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}

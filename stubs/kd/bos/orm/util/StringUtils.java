// Stand-in for the host platform's string helpers of the ORM (kd.bos).
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

/*
 * Flags names containing !, _, / or a backslash: an invalid name gives true, and null gives false.
 */
package kd.hr.homs.business.service.utils;

import java.util.regex.Pattern;

/**
 * 名称校验
 */
public class PatternUtil {

    private static final Pattern SEPARATOR = Pattern.compile("[!_/\\\\]");

    /**
     * @return 名称含有特殊的分隔符（!_/\）时为 true，即名称不合法
     */
    public static boolean valideName(String name) {
        return name != null && SEPARATOR.matcher(name).find();
    }
}

// Stand-in for the org module's languages (kd.hr.haos): the display name of a language code.
package kd.hr.haos.common.constants;

import java.util.Arrays;

public enum MultiLangEnum {

    ZH_CN("zh_CN", "中文"), ZH_TW("zh_TW", "繁體中文"), EN_US("en_US", "English");

    private final String code;

    private final String name;

    MultiLangEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The code itself when the language is not known. */
    public static String getName(String code) {
        return Arrays.stream(values()).filter(lang -> lang.code.equals(code)).map(lang -> lang.name).findFirst().orElse(code);
    }
}

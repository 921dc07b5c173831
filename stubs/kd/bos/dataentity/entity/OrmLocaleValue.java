// Stand-in for the host platform's stored multi-language value (kd.bos); the current locale is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {

    @Override
    public String getLocaleValue() {
        String value = get("zh_CN");
        return value != null ? value : values().stream().findFirst().orElse(null);
    }
}

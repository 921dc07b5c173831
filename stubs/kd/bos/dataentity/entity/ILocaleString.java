// Stand-in for the host platform's multi-language text (kd.bos): texts by locale.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();
}

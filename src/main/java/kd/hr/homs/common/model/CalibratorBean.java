/*
 * Holds one failed check's default text, resource key and format arguments, and renders the
 * localised message on request.
 */
package kd.hr.homs.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 校验结果：一条未通过的规则，其多语言文本、资源 key 与参数
 */
public class CalibratorBean {

    private final String text;

    private final String resourceKey;

    private final Object[] args;

    public CalibratorBean(String text, String resourceKey, Object... args) {
        this.text = text;
        this.resourceKey = resourceKey;
        this.args = args;
    }

    /**
     * @param resourceProject 资源所在工程
     * @return 按参数格式化后的提示
     */
    public String getMessage(String resourceProject) {
        // The text is resolved again on every call, in the given resource project, with args
        // passed as the format arguments.
        return ResManager.loadKDString(text, resourceKey, resourceProject, args);
    }
}

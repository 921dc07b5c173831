/*
 * A validator whose validate body is empty, so it adds no errors.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 组织批量变更 - 合并变更单保存校验器
 */
public class AdminorgBatchMergeValidator extends AbstractValidator {

	@Override
	public void validate() {
	}
}

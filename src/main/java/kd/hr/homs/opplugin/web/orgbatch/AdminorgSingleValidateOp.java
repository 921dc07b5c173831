/*
 * Registers the single administrative organization validator for the add-organization button,
 * after the base class validators.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * hr-homs-opplugin
 * 点击添加新增行政组织按钮校验插件
 *
 */
public class AdminorgSingleValidateOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加标准校验器
        e.addValidator(new AdminOrgSingleValidate());
    }
}

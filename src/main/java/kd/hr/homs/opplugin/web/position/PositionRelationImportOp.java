/*
 * Imports reporting relations for positions: two validators check the rows, then the transaction
 * passes all data entities to the reporting-relation service's importRelation in one call.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.workrole.IReportingRelationServiceApplication;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionRelationImportValidator;

/**
 * 汇报关系导入
 * 操作插件
 **/

public class PositionRelationImportOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Both validators receive this same list instance, which starts empty.
        List<ExtendedDataEntity> falseDataentity = new ArrayList<>(8);
        args.addValidator(new PositionRelationImportValidator(falseDataentity));
        /**
         * 校验岗位下的任职历史版本中, 不能包含和附岗的汇报关系中相同的汇报关系
         */
        args.addValidator(new PositionHisLoopValidator(falseDataentity,"id").checkTeamUpRel());
    }

    /**
     * 执行操作
     * @param args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // 岗位汇报关系导入
        IReportingRelationServiceApplication reportingRelationServiceApplication = new ReportingRelationServiceApplicationImpl();
        // super.beginOperationTransaction is not called here, and the whole array is imported in
        // one call.
        reportingRelationServiceApplication.importRelation(Arrays.asList(args.getDataEntities()));
    }
}

package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;

/**
 * 组织变更单校验的数据查询
 */
public class OrgBatchBillCheckHelper {

    /**
     * 在途单据：暂存（A）或已提交（B），尚未生效
     *
     * @param changeType 变动类型（haos_orgchangetype 的 id）
     * @return 在途单据中该变动类型的组织
     */
    public static List<OrgBatchCheckDto> queryBillOrgList(Long changeType) {
        QFilter billFilter = new QFilter("billstatus", "in", Arrays.asList("A", "B"));
        List<Long> billIds = Arrays.stream(OrgBatchValidateHelper.ORGBATCHCHGBILL_HELPER.query("id", billFilter.toArray()))
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        QFilter entryFilter = new QFilter("billid", "in", billIds).and("changetype.id", "=", changeType);
        DynamicObject[] entries = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("adminorg.boid", entryFilter.toArray());
        return Arrays.stream(entries).map(entry -> {
            OrgBatchCheckDto dto = new OrgBatchCheckDto();
            dto.setAdminOrgBoid(entry.getLong("adminorg.boid"));
            return dto;
        }).collect(Collectors.toList());
    }
}

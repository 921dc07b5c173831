/*
 * Checks revised position bills before save by sending them to the position service in one batch
 * call. Each bill's hisnewversion is treated as a version ID and looked up to find the stored
 * position version. A bill is sent only if its effective date is not after today and that version
 * is not current and has datastatus "1". Results are paired with the sent bills in order by
 * walking the data entities and skipping unsent ones. A failed result adds a fatal error, and a
 * passing bill with no version ID takes the returned platform position ID.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

/**
 * 描述：岗位修订保存的校验器
 *
 */
public class BosPositionBillReviseSaveValidator extends AbstractValidator {

  private static final Log LOGGER = LogFactory.getLog(BosPositionBillReviseSaveValidator.class);

  /**
   * 校验方法
   */
  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    //  判空
    if (dataEntities.length == 0) {
      LOGGER.info("dataEntities is empty");
      return;
    }
    //  获取岗位单据数组
    DynamicObject[] positionBills = Arrays.stream(dataEntities)
        .map(ExtendedDataEntity::getDataEntity)
        .collect(Collectors.toList())
        .toArray(new DynamicObject[0]);
    //  过滤出有版本ID的岗位
    List<Long> positionVidList = Arrays.stream(positionBills)
        .map(positionBill -> positionBill.getLong("hisnewversion"))
        .filter(vid -> vid != 0L)
        .collect(Collectors.toList());
    // Keyed by version ID and left empty when no bill has a nonzero version, in which case every
    // bill fails the filter below and nothing is validated.
    Map<Long, DynamicObject> positionMap = new HashMap<>(positionVidList.size());
    if (CollectionUtils.isNotEmpty(positionVidList)) {
      LOGGER.info("positionVidList:{}", positionVidList);
      //  构造岗位版本ID与岗位的map
      positionMap.putAll(PositionQueryRepository.getInstance()
          .queryVersionIdAndPositionMap(positionVidList));
    }
    //  构造校验请求
    List<DynamicObject> checkedBills = new ArrayList<>(positionBills.length);
    // A bill whose version ID is 0 or missing from positionMap keeps currentFilter false and is
    // skipped, even when its date passes.
    List<BosPositionValidateReq> reqs = Arrays.stream(positionBills)
        .filter(positionBill -> {
          // 生效日期不晚于系统当前日期
          Boolean dateFilter = !HRDateTimeUtils.dayAfter(
              positionBill.getDate("bsed"), HRDateTimeUtils.getNowDate());
          // 只校验非当前版本且数据状态为1的岗位
          Boolean currentFilter = Boolean.FALSE;
          long positionVid = positionBill.getLong("hisnewversion");
          if (positionMap.containsKey(positionVid)) {
            boolean iscurrentversion = positionMap.get(positionVid).getBoolean("iscurrentversion");
            String datastatusStr = positionMap.get(positionVid).getString("datastatus");
            currentFilter = !iscurrentversion && HRStringUtils.equals("1", datastatusStr);
          }
          return dateFilter && currentFilter;
        })
        .peek(checkedBills::add)
        .map(positionBill -> {
          BosPositionValidateReq req = new BosPositionValidateReq();
          //  获取岗位版本ID
          long positionVid = positionBill.getLong("hisnewversion");
          // Every bill reaching this step passed the positionMap check in the filter, so the
          // platform ID is the stored version's boid.
          if (positionMap.containsKey(positionVid)) {
            //  使用版本对应的岗位boid作为岗位ID
            req.setPositionId(positionMap.get(positionVid).getLong("boid"));
          }
          req.setPositionName(positionBill.getLocaleString("name"));
          req.setPositionNumber(positionBill.getString("number"));
          req.setPositionOrgId(positionBill.getLong("adminorg.id"));
          return req;
        })
        .collect(Collectors.toList());
    //  判空
    if (reqs.size() == 0) {
      LOGGER.info("Revise Save reqs is empty");
      return;
    }
    //  批量获取校验结果
    List<BosPositionValidateResult> results = IBosPositionService.getInstance().bosPositionValidate(reqs);
    //  判空
    if (results.size() == 0) {
      LOGGER.error("results is empty");
      return;
    }
    //  遍历结果，将异常信息写入校验结果
    //  结果与校验过的单据一一对应，未校验的单据跳过
    for (int i = 0, r = 0; i < dataEntities.length; i++) {
      if (!checkedBills.contains(positionBills[i])) {
        continue;
      }
      BosPositionValidateResult result = results.get(r++);
      ExtendedDataEntity dataEntity = dataEntities[i];
      if (!result.getResult()) {
        this.addFatalErrorMessage(dataEntity, result.getMessage());
        continue;
      }
      DynamicObject positionBill = dataEntity.getDataEntity();
      long positionVid = positionBill.getLong("hisnewversion");
      long bosPositionId = result.getBosPositionId();
      //  无版本ID时，将平台返回的岗位ID赋到单据上
      if (positionVid == 0L && bosPositionId != 0L) {
        positionBill.set("id", bosPositionId);
      }
    }
  }
}

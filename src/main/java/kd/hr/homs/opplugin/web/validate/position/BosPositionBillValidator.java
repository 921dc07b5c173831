/*
 * Checks position bills before save with one batch call to the position service, after first
 * resetting every bill's id to 0. If platform position sync is disabled, it stops right after that
 * reset. For a bill whose hisnewversion maps to a stored version, the request uses that version's
 * boid as the position ID. If the bill's effective date is before the current effective version's,
 * the request takes its position, name, number and org from that current version. Results are read
 * by index, one per data entity; a failure adds a fatal error, and a bill with no version ID takes
 * the returned platform position ID.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

/**
 * 描述：岗位保存的校验器
 *
 */
public class BosPositionBillValidator extends AbstractValidator {

  private static final Log LOGGER = LogFactory.getLog(BosPositionBillValidator.class);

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
    //  先将单据的岗位ID置为0
    Arrays.stream(dataEntities).forEach(dataEntity -> dataEntity.getDataEntity().set("id", 0L));
    //  禁用同步平台岗位时不再校验
    if (IBosPositionService.getInstance().isDisableSyncPlatformPosition()) {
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
    int size = positionVidList.size();
    //  key：岗位版本ID，value：岗位ID
    Map<Long, Long> vidAndBoIdMap = new HashMap<>(size);
    //  生效日期早于当前生效版本的岗位，key：岗位ID，value：当前生效岗位
    Map<Long, DynamicObject> updateHisCurPositionMap = new HashMap<>(size);
    if (CollectionUtils.isNotEmpty(positionVidList)) {
      LOGGER.info("positionVidList:{}", positionVidList);
      PositionQueryRepository positionQueryRepository = PositionQueryRepository.getInstance();
      //  根据版本ID查询岗位版本
      Map<Long, DynamicObject> hisPositionMap =
          positionQueryRepository.queryVersionIdAndPositionMap(positionVidList);
      //  key重复时保留第一个
      vidAndBoIdMap.putAll(hisPositionMap.values()
          .stream()
          .collect(Collectors.toMap(dy -> dy.getLong("id"),
              dy -> dy.getLong("boid"), (v1, v2) -> v1)));
      // Duplicate boids from different versions stay in the list as they are.
      List<Long> curPositionIds = new ArrayList<>(vidAndBoIdMap.values());
      Map<Long, DynamicObject> curPositionMap = new HashMap<>(curPositionIds.size());
      //  查询当前最新的有效的岗位
      DynamicObject[] curPositions = positionQueryRepository.queryCurEffectingPosition(curPositionIds,
          String.join(",", "adminorg.id", "boid", "bsed", "name", "number"));
      if (curPositions.length > 0) {
        //  key为岗位ID，value为当前生效岗位
        curPositionMap.putAll(Arrays.stream(curPositions)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1)));
        Arrays.stream(positionBills)
            .forEach(positionBill -> {
              long positionVid = positionBill.getLong("hisnewversion");
              if (vidAndBoIdMap.containsKey(positionVid)) {
                //  版本对应的岗位ID
                Long positionId = vidAndBoIdMap.get(positionVid);
                //  获取岗位ID对应的当前生效岗位
                DynamicObject curPosition = curPositionMap.get(positionId);
                //  单据生效日期早于当前生效岗位的生效日期
                if (!HRObjectUtils.isEmpty(curPosition)
                    && HRDateTimeUtils.dayBefore(positionBill.getDate("bsed"), curPosition.getDate("bsed"))) {
                  updateHisCurPositionMap.put(positionId, curPosition);
                }
              }
        });
      }
    }
    //  构造校验请求
    List<BosPositionValidateReq> reqs = Arrays.stream(positionBills)
        .map(positionBill -> {
          BosPositionValidateReq req = new BosPositionValidateReq();
          //  获取岗位版本ID
          long positionVid = positionBill.getLong("hisnewversion");
          ILocaleString positionName = positionBill.getLocaleString("name");
          String positionNumber = positionBill.getString("number");
          long positionOrgId = positionBill.getLong("adminorg.id");
          // The bill itself is the default position and is replaced only in the earlier-date case
          // below.
          req.setPosition(positionBill);
          if (vidAndBoIdMap.containsKey(positionVid)) {
            //  使用版本对应的岗位ID
            long positionId = vidAndBoIdMap.get(positionVid);
            req.setPositionId(positionId);
            //  生效日期早于当前生效版本时，使用当前生效岗位的信息
            if (updateHisCurPositionMap.containsKey(positionId)) {
              DynamicObject curPosition = updateHisCurPositionMap.get(positionId);
              req.setPosition(curPosition);
              positionName = curPosition.getLocaleString("name");
              positionNumber = curPosition.getString("number");
              positionOrgId = curPosition.getLong("adminorg.id");
            }
          }
          req.setPositionOrgId(positionOrgId);
          req.setPositionNumber(positionNumber);
          req.setPositionName(positionName);
          return req;
        })
        .collect(Collectors.toList());
    //  批量获取校验结果
    List<BosPositionValidateResult> results = IBosPositionService.getInstance().bosPositionValidate(reqs);
    //  判空
    if (results.size() == 0) {
      LOGGER.error("results is empty");
      return;
    }
    //  遍历结果，将异常信息写入校验结果
    for (int i = 0; i < dataEntities.length; i++) {
      BosPositionValidateResult result = results.get(i);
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

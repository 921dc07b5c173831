/*
 * Runs the parent validation, then checks each entity on its own and adds an Error-level message
 * to every one whose savestatus is neither "0" nor "1".
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgOperateTaskForceFinishValidator extends HRDataBaseValidator {


	@Override
	public void validate() {
		super.validate();
		Set<String> allowedStatuses = new HashSet<>();
		allowedStatuses.add("0");
		allowedStatuses.add("1");
		String message = ResManager.loadKDString("只允许终止“待处理”和“处理中”的数据。", "OrgOperateTaskForceFinishValidator_0", "odc-homs-opplugin");
		Arrays.stream(getDataEntities()).forEach(dataEntity -> {
			String saveStatus = dataEntity.getDataEntity().getString("savestatus");
			// A null or empty savestatus is not in the set, so such records are rejected as well;
			// other entities in the batch are still checked.
			if (!allowedStatuses.contains(saveStatus)) {
				addMessage(dataEntity, message, ErrorLevel.Error);
			}
		});


	}
}

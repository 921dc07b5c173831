// Stand-in for the HR base module's configured base-data operation plug-in (kd.hr.hbp): adds nothing of its own.
package kd.hr.hbp.opplugin.web.config;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRBaseDataOp extends AbstractOperationServicePlugIn {
}

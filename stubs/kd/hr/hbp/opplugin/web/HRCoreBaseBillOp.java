// Stand-in for the HR base module's bill operation plug-in (kd.hr.hbp): adds nothing of its own.
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRCoreBaseBillOp extends AbstractOperationServicePlugIn {
}

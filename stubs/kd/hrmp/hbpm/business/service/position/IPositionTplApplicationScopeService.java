// Stand-in for the position module's template scope service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.service.position;

public interface IPositionTplApplicationScopeService {

    boolean contansApplicationScope(long tplId, long adminOrgId, String structLongNumber);
}

// Stand-in for the position module's change message service (kd.hrmp.hbpm).
package kd.hrmp.hbpm.business.domain.service.position;

public interface ChangeMsgService {

    void sendMsg();
}

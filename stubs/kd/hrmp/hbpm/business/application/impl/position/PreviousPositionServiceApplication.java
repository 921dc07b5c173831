// Stand-in for the position module's service for back-dated changes (kd.hrmp.hbpm): a change before today
// splits the version it falls in as any change does, and the new version is in effect at once.
package kd.hrmp.hbpm.business.application.impl.position;

public class PreviousPositionServiceApplication extends PositionServiceApplicationImpl {
}

/*
 * Pairs two organization-person links, an auditee and an auditor, as one API entity.
 * collectEntities adds the auditee and then the auditor after the superclass entries. The class
 * has no copyFromRef override, so resolution goes through the superclass step alone.
 */
package co.eldenor.client.api;

import java.util.List;

public class ApiOrgAuditAssignment extends ApiEntityLink<ApiOrgAuditAssignment> {
	private static final long serialVersionUID = 1L;
	private ApiEntityLink<ApiOrgPerson> auditee;
	private ApiEntityLink<ApiOrgPerson> auditor;

	public ApiOrgAuditAssignment() {

	}

	public ApiEntityLink<ApiOrgPerson> getAuditee() {
		return auditee;
	}

	public void setAuditee(ApiEntityLink<ApiOrgPerson> auditee) {
		this.auditee = auditee;
	}

	public ApiEntityLink<ApiOrgPerson> getAuditor() {
		return auditor;
	}

	public void setAuditor(ApiEntityLink<ApiOrgPerson> auditor) {
		this.auditor = auditor;
	}

	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, auditee);
		collectEntity(entities, auditor);
	}
}

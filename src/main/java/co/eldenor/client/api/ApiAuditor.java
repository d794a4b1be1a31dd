/*
 * Pairs an auditor user with an auditee user and extends entity collection and reference copying
 * to both links.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiAuditor extends ApiEntityLink<ApiAuditor> {

    private static final long serialVersionUID = 1L;

    private ApiEntityLink<ApiUser> auditee;
    private ApiEntityLink<ApiUser> auditor;

    public ApiEntityLink<ApiUser> getAuditee() {
        return auditee;
    }

    public void setAuditee(ApiEntityLink<ApiUser> auditee) {
        this.auditee = auditee;
    }

    public ApiEntityLink<ApiUser> getAuditor() {
        return auditor;
    }

    public void setAuditor(ApiEntityLink<ApiUser> auditor) {
        this.auditor = auditor;
    }

    @Override
    public void collectEntities(List<ApiEntity> target) {
        super.collectEntities(target);
        collectEntity(target, auditee);
        collectEntity(target, auditor);
    }

    /**
     * Runs the superclass copy first. Only when transferReferences is true does it resolve both
     * user links, passing false so that under this class's logic the nested calls skip their own
     * reference step.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> context, boolean transferReferences) {
        super.copyFromRef(context, transferReferences);
        if (transferReferences) {
            if (auditee != null) {
                auditee.copyFromRef(context, false);
            }
            if (auditor != null) {
                auditor.copyFromRef(context, false);
            }
        }
    }
}

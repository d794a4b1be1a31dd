/*
 * JSON model of one phone entry belonging to a contact, linked back through an ApiEntityLink.
 * collectEntities adds that contact after the base class entries. A deep copyFromRef fills the
 * link from the refs map one level down only.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

/**
 * One phone number of a contact, with its type and label.
 */
public class ApiContactPhone extends ApiEntityLink<ApiContactPhone> {

    private static final long serialVersionUID = 1L;

    private ApiEntityLink<ApiContact> contact;
    private String type;
    private String label;
    private String number;

    public ApiEntityLink<ApiContact> getContact() {
        return contact;
    }

    public void setContact(ApiEntityLink<ApiContact> contact) {
        this.contact = contact;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public void collectEntities(List<ApiEntity> entities) {
        super.collectEntities(entities);
        collectEntity(entities, contact);
    }

    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> refs, boolean deep) {
        super.copyFromRef(refs, deep);
        // A null contact is skipped. A set one is resolved with deep false, so its own links stay
        // as they are.
        if (deep) {
            if (contact != null) {
                contact.copyFromRef(refs, false);
            }
        }
    }
}

/*
 * Holds one pending registration as a plain bean with five nullable properties and their getters
 * and setters. The nested interface's @Entity annotation ties the class to its table and its
 * access class, and the interface's constants give the column names.
 */
package co.eldenor.android.sdk.model.local;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.local.RegistrationAccess;

/**
 * An account registration started on this device, kept in the "registrations" table of the base
 * database until the e-mail address is verified.
 */
public class RegistrationModel extends BaseLocalModel {

    private String login;
    private String email;
    /**
     * Stored under the column password_hash. The setter only assigns the value it is given and
     * does no hashing itself.
     */
    private String passwordHash;
    /**
     * verified and replaced are Boolean objects rather than primitives, so both flags stay null
     * until they are set.
     */
    private Boolean verified;
    private Boolean replaced;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Boolean getReplaced() {
        return replaced;
    }

    public void setReplaced(Boolean replaced) {
        this.replaced = replaced;
    }

    @Entity(value = "registrations", scope = Scope.LOCAL, daoParent = RegistrationAccess.class)
    public interface RegistrationFields {
        @Field("login")
        String LOGIN = "login";

        @Field("email")
        String EMAIL = "email";

        @Field("passwordHash")
        String PASSWORD_HASH = "password_hash";

        @Field("verified")
        String VERIFIED = "verified";

        @Field("replaced")
        String REPLACED = "replaced";
    }
}

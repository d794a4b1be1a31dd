/*
 * Holds environment settings read from JSON: names, an auth flow string, and a set of permission
 * and upgrade flags. It is a plain value holder extending ApiBase rather than ApiEntity. It
 * therefore has no id, ref or timestamps and takes no part in entity collection or ref resolution.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiEnvironment extends ApiBase {

        private static final long serialVersionUID = 1L;
        
        @JsonProperty("environment_name")
        private String environmentName;
        @JsonProperty("push_provider_name")
        private String pushProviderName;
        /**
         * Kept as a raw string; nothing in this class checks or interprets its value.
         */
        @JsonProperty("auth_flow")
        private String authFlow;
        /**
         * All flags are Boolean objects, so a key missing from the JSON leaves the field null.
         * Unboxing such a value straight into a boolean throws NullPointerException.
         */
        @JsonProperty("allow_generic_clients")
        private Boolean allowGenericClients;

        /**
         * The three registration and recovery permissions are independent fields; setting one does
         * not affect the others.
         */
        @JsonProperty("allow_user_registration")
        private Boolean allowUserRegistration;
        @JsonProperty("allow_device_registration")
        private Boolean allowDeviceRegistration;
        @JsonProperty("allow_password_recovery")
        private Boolean allowPasswordRecovery;

        /**
         * The optional-upgrade and required-upgrade flags are not tied together here. Both may be
         * true, false or null in any combination.
         */
        @JsonProperty("upgrade_available")
        private Boolean upgradeAvailable;
        @JsonProperty("upgrade_required")
        private Boolean upgradeRequired;        
        /**
         * Has no annotation, so Jackson uses the default property name "supported".
         */
        private Boolean supported;


        public String getEnvironmentName() {
                return environmentName;
        }

        public void setEnvironmentName(String environmentName) {
                this.environmentName = environmentName;
        }

        public String getPushProviderName() {
                return pushProviderName;
        }

        public void setPushProviderName(String pushProviderName) {
                this.pushProviderName = pushProviderName;
        }

        public String getAuthFlow() {
                return authFlow;
        }

        public void setAuthFlow(String authFlow) {
                this.authFlow = authFlow;
        }

        public Boolean getAllowGenericClients() {
                return allowGenericClients;
        }

        public void setAllowGenericClients(Boolean allowGenericClients) {
                this.allowGenericClients = allowGenericClients;
        }

        public Boolean getAllowUserRegistration() {
                return allowUserRegistration;
        }

        public void setAllowUserRegistration(Boolean allowUserRegistration) {
                this.allowUserRegistration = allowUserRegistration;
        }

        public Boolean getAllowDeviceRegistration() {
                return allowDeviceRegistration;
        }

        public void setAllowDeviceRegistration(Boolean allowDeviceRegistration) {
                this.allowDeviceRegistration = allowDeviceRegistration;
        }

        public Boolean getAllowPasswordRecovery() {
                return allowPasswordRecovery;
        }

        public void setAllowPasswordRecovery(Boolean allowPasswordRecovery) {
                this.allowPasswordRecovery = allowPasswordRecovery;
        }

        public Boolean getUpgradeAvailable() {
                return upgradeAvailable;
        }

        public void setUpgradeAvailable(Boolean upgradeAvailable) {
                this.upgradeAvailable = upgradeAvailable;
        }

        public Boolean getUpgradeRequired() {
                return upgradeRequired;
        }

        public void setUpgradeRequired(Boolean upgradeRequired) {
                this.upgradeRequired = upgradeRequired;
        }

        public Boolean getSupported() {
                return supported;
        }

        public void setSupported(Boolean supported) {
                this.supported = supported;
        }
        
        
}

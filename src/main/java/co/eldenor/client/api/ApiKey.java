/*
 * Carries a key record tied to an owner user and a device. It holds the public key and its info, a
 * certificate signing request, a certificate, and messaging, audit and revoked flags. The key
 * material is stored as plain strings, held for JSON without being parsed or checked here. Like
 * the other link types, it adds the owner and device in collection and refreshes them on a deep
 * ref pass.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiKey extends ApiEntityLink<ApiKey> {

        private static final long serialVersionUID = 1L;
        
        private ApiEntityLink<ApiUser> owner;
        private ApiEntityLink<ApiDevice> device;
        /**
         * The JSON names are "pub_key" and "pub_key_info"; the remaining fields use their Java
         * names.
         */
        @JsonProperty("pub_key")
        private String pubKey;
        @JsonProperty("pub_key_info")
        private String pubKeyInfo;
        /**
         * csr and certificate are held exactly as received; no format is enforced here.
         */
        private String csr;
        private String certificate;
        /**
         * Three separate nullable Boolean flags share one declaration.
         */
        private Boolean messaging, audit, revoked;

        public ApiEntityLink<ApiUser> getOwner() {
                return owner;
        }

        public void setOwner(ApiEntityLink<ApiUser> owner) {
                this.owner = owner;
        }

        public ApiEntityLink<ApiDevice> getDevice() {
                return device;
        }

        public void setDevice(ApiEntityLink<ApiDevice> device) {
                this.device = device;
        }

        public String getPubKey() {
                return pubKey;
        }

        public void setPubKey(String pubKey) {
                this.pubKey = pubKey;
        }

        public String getPubKeyInfo() {
                return pubKeyInfo;
        }

        public void setPubKeyInfo(String pubKeyInfo) {
                this.pubKeyInfo = pubKeyInfo;
        }

        public String getCsr() {
                return csr;
        }

        public void setCsr(String csr) {
                this.csr = csr;
        }

        public String getCertificate() {
                return certificate;
        }

        public void setCertificate(String certificate) {
                this.certificate = certificate;
        }

        public Boolean getMessaging() {
                return messaging;
        }

        public void setMessaging(Boolean messaging) {
                this.messaging = messaging;
        }

        public Boolean getAudit() {
                return audit;
        }

        public void setAudit(Boolean audit) {
                this.audit = audit;
        }

        public Boolean getRevoked() {
                return revoked;
        }

        public void setRevoked(Boolean revoked) {
                this.revoked = revoked;
        }


        @Override
        public void collectEntities(List<ApiEntity> collector) {
                super.collectEntities(collector);
                
                // Adds the key, then the owner, then the device, skipping any null link.
                ApiEntity.collectEntity(collector, owner);
                ApiEntity.collectEntity(collector, device);
        }
        
        
        @Override
        public void copyFromRef(
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
        
                super.copyFromRef(refs, deep);
                
                // A shallow pass resolves only the key's own ref. With deep true, the owner and
                // device links also take id, ref, timestamps and destroy from their matching
                // entities.
                if (deep) {
                        ApiEntity ref;
                        
                        if ((ref = this.owner) != null)
                                ref.copyFromRef(refs, false);

                        if ((ref = this.device) != null)
                                ref.copyFromRef(refs, false);
                }
        }        
        
}

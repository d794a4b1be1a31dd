/*
 * Local, database-backed form of ApiKey that adds a local flag for whether the private key is
 * present. Annotations on KeyFields declare the columns, foreign keys, defaults and partial index
 * of the keys table. KeyModel$$OrmAccessor reads the same constants when it builds projections,
 * table text and defaults.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.KeyAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiKey;

public class KeyModel extends ApiKey implements LocallyStored
{
    public KeyModel()
    {
        super();
    }

    /**
     * Binds these fields to KeyAccess as the data-access parent, ApiKey as the converted type and
     * keys as the table name.
     */
    @Entity(
            daoParent = KeyAccess.class,
            parentClass = ApiKey.class,
            value = "keys"
    )
    @Indexes({
            // The where text joins two constants, giving private_key_exists = 1 AND revoked = -1.
            @Index(
                    columns = {
                            "_id",
                            "oid",
                            KeyFields.PRIVATE_KEY_EXISTS,
                            KeyFields.REVOKED
                    },
                    name = "at_orm_keys_local_not_revoked_idx",
                    where = KeyFields.PRIVATE_KEY_EXISTS + " = 1 AND " + KeyFields.REVOKED + " = -1"
            )
    })
    public interface KeyFields extends ServerEntityColumns
    {
        // value matches the property the accessor copies (getOwner), the constant is the column
        // name, and foreignKey names the referenced table.
        @Field(
                value = "owner",
                foreignKey = "users"
        )
        String OWNER_ID = "owner_id";

        @Field(
                value = "device",
                foreignKey = "devices"
        )
        String DEVICE_ID = "device_id";

        @Field("pubKey")
        String PUB_KEY = "pub_key";

        @Field("pubKeyInfo")
        String PUB_KEY_INFO = "pub_key_info";

        @Field("csr")
        String CSR = "csr";

        @Field("certificate")
        String CERTIFICATE = "certificate";

        @Field(
                value = "messaging",
                columnDefault = "0"
        )
        String MESSAGING = "messaging";

        @Field(
                value = "audit",
                columnDefault = "0"
        )
        String AUDIT = "audit";

        @Field(
                value = "revoked",
                columnDefault = "-1"
        )
        String REVOKED = "revoked";

        // localOnly marks the column the accessor leaves out of toParent and fromParent.
        @Field(
                value = "privateKeyExists",
                columnDefault = "-1",
                localOnly = true
        )
        String PRIVATE_KEY_EXISTS = "private_key_exists";
    }

    private Boolean privateKeyExists; // whether this key's private key exists on the handset

    public Boolean getPrivateKeyExists()
    {
        return privateKeyExists;
    }

    public void setPrivateKeyExists(Boolean privateKeyExists)
    {
        this.privateKeyExists = privateKeyExists;
    }

    @Override
    public Long getLocalId()
    {
        // Passes the table name, which must match getTable and the @Entity value.
        return ApiEntityUtils.getLocalId(this, "keys");
    }

    @Override
    public String getTable()
    {
        return "keys";
    }
}

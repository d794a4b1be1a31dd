/*
 * Job IDs for scheduled SDK services, one per service in the block 11000–11007. The IDs must
 * differ, since scheduling a job under an existing ID replaces that job.
 */
package co.eldenor.android.sdk.constants;

public class JobSchedulerConstants {
    public static final int ID_DEVICE_SYNC_SERVICE = 11000;
    public static final int ID_USER_SYNC_SERVICE = 11001;
    public static final int ID_CRYPTO_SERVICE = 11002;
    public static final int ID_FILE_TRANSFER_SERVICE = 11003;
    public static final int ID_AVATAR_TRANSFER_SERVICE = 11004;
    public static final int ID_ENTITY_CLEAN_UP_SERVICE = 11005;
    public static final int ID_BADGE_SERVICE = 11006;
    public static final int ID_NOTIFY_SERVICE = 11007;
}

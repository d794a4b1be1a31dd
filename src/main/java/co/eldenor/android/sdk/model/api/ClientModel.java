/*
 * Local model for a client record. It extends ApiClient with an initial sync marker kept only on
 * the device and with the clients table name, and ClientFields declares each column with its
 * property name, foreign key, default and local-only flag for the ORM accessor. Three enums turn
 * stored strings into choices for list-style settings: OutputPreference and ConferenceMode match a
 * value against either their lowercase constant name or a display label, and Provider matches
 * names against a shorter supported list. Positions returned by these enums index the lists they
 * build, so list order and constant order must stay aligned.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.ClientAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class ClientModel extends ApiClient implements LocallyStored {

    /**
     * Kept only on the device, in the initial_sync_marker column; it is not part of ApiClient.
     */
    private String initialSyncMarker;

    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "clients");
    }

    public String getInitialSyncMarker() {
        return initialSyncMarker;
    }

    public void setInitialSyncMarker(String initialSyncMarker) {
        this.initialSyncMarker = initialSyncMarker;
    }

    @Override
    public String getTable() {
        return "clients";
    }

    @Entity(value = "clients", daoParent = ClientAccess.class, parentClass = ApiClient.class)
    public interface ClientFields extends ServerEntityColumns {
        /**
         * -------------------------------------------------------------------------
         * Column names:
         */
        @Field(foreignKey = "users", value = "owner")
        String OWNER_ID = "owner_id";

        @Field(foreignKey = "devices", value = "device")
        String DEVICE_ID = "device_id";

        @Field(value = "name")
        String NAME = "name";

        @Field(columnDefault = "-1", value = "signedIn")
        String SIGNED_IN = "signed_in";

        @Field(value = "calloutOverride")
        String CALLOUT_OVERRIDE = "callout_override";

        /**
         * Local-only columns live in the table but are not copied to or from ApiClient.
         */
        @Field(localOnly = true, value = "syncedAt")
        String SYNCED_AT = "synced_at";

        @Field(localOnly = true, value = "initialSyncMarker")
        String INITIAL_SYNC_MARKER = "initial_sync_marker";

        @Field(columnDefault = "0", value = "clientDataMaxAge")
        String CLIENT_DATA_MAX_AGE = "client_data_max_age";

        @Field(value = "conferenceProvider")
        String CONFERENCE_PROVIDER = "conference_provider";

        @Field(value = "conferenceMode")
        String CONFERENCE_MODE = "conference_mode";

        @Field(value = "micEnabled")
        String MIC_ENABLED = "mic_enabled";

        @Field(value = "camEnabled")
        String CAM_ENABLED = "cam_enabled";
    }

    /**
     * Output preference
     */
    public enum OutputPreference {
        BOTH("Enable when starting or joining"),
        JOIN("Enable only when joining"),
        START("Enable only when starting"),
        NONE("Disabled by default");

        /**
         * The label shown to users; the lookups below accept it in place of the constant name.
         */
        String mDisplayName;

        OutputPreference(String displayName) {
            this.mDisplayName = displayName;
        }

        /**
         * Labels come out in declaration order, so a label's index here is the value
         * getPositionValue returns for it.
         */
        public static List<String> getDisplayList() {
            List<String> prefList = new ArrayList<>();

            for (OutputPreference outPref : OutputPreference.values()) {
                prefList.add(outPref.mDisplayName);
            }

            return prefList;
        }

        /**
         * Compares, ignoring case, against both the lowercase name and the label. For example
         * "JOIN" or "Enable only when joining" gives 1, and an unknown or null string gives -1.
         */
        public static int getPositionValue(String pref) {
            OutputPreference[] prefList = OutputPreference.values();

            for (int i = 0; i < prefList.length; i++) {
                if (prefList[i].toString().equalsIgnoreCase(pref) ||
                        prefList[i].mDisplayName.equalsIgnoreCase(pref)) {
                    return i;
                }
            }

            return -1;
        }

        public static OutputPreference getOutputPref(String pref) {
            // A blank value falls back to NONE, while a non-blank value that matches nothing
            // returns null.
            if (StringUtils.isBlank(pref)) {
                return NONE;
            }

            for (OutputPreference outputPreference : OutputPreference.values()) {
                if (outputPreference.mDisplayName.equalsIgnoreCase(pref) || outputPreference.toString().equalsIgnoreCase(pref)) {
                    //if either matches, we have a value we know
                    return outputPreference;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Lowercases the constant name, so JOIN becomes "join"; the lookups compare against
            // this form.
            return super.toString().toLowerCase();
        }
    }

    /**
     * Conference mode
     */
    public enum ConferenceMode {
        AUDIO_VIDEO("Audio and video"),
        AUDIO_ONLY("Audio only"),
        NONE("None");

        String mDisplayName;

        ConferenceMode(String displayName) {
            this.mDisplayName = displayName;
        }

        /**
         * Same matching as OutputPreference.getPositionValue: "audio_only" or "Audio only" gives
         * 1, and anything else gives -1.
         */
        public static int getPositionValue(String mode) {
            ConferenceMode[] modeList = ConferenceMode.values();

            for (int i = 0; i < modeList.length; i++) {
                if (modeList[i].toString().equalsIgnoreCase(mode) ||
                        modeList[i].mDisplayName.equalsIgnoreCase(mode)) {
                    return i;
                }
            }

            return -1;
        }

        public static List<String> getDisplayList() {
            List<String> modes = new ArrayList<>();
            // Added in declaration order so that list indexes match values(), and therefore match
            // getAtPosition and getPositionValue.
            modes.add(AUDIO_VIDEO.mDisplayName);
            modes.add(AUDIO_ONLY.mDisplayName);
            modes.add(NONE.mDisplayName);

            return modes;
        }

        public static ConferenceMode getAtPosition(int position) {
            ConferenceMode[] conferenceModes = ConferenceMode.values();

            // Only an index past the end maps to null: position 3 gives null and position 2 gives
            // NONE.
            if (position >= conferenceModes.length) {
                return null;
            }

            return conferenceModes[position];
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /**
     * Conference provider
     */
    public enum Provider {
        /**
         * toString below lowercases the names, so the stored and compared forms are "colibri",
         * "jingle", "clique" and "none".
         */
        COLIBRI, JINGLE, CLIQUE, NONE;

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }

        /**
         * Matches the lowercase names ignoring case, so "Jingle" gives JINGLE. CLIQUE is found
         * here even though it is not in the supported list, and an unknown or null name gives
         * null.
         */
        public static Provider getAsProvider(String s) {
            for (Provider p : Provider.values()) {
                if (p.toString().equalsIgnoreCase(s)) {
                    return p;
                }
            }

            return null;

        }

        /**
         * Builds a new list on each call, in display order None, Colibri, Jingle; the position
         * methods below index this list.
         */
        public static List<String> supportedProvidersAsList() {
            List<String> providers = new ArrayList<>();
            providers.add("None");
            providers.add("Colibri");
            providers.add("Jingle");
            return providers;
        }

        /**
         * Get a provider's position in the supported list. For example in a spinner.
         *
         * @param providerName Provider context for position
         * @return position in an array of 0 by default
         */
        public static int getPositionFromProvider(String providerName) {
            // Unsupported or blank names map to position 0, which is "None"; for example "clique"
            // gives 0 and "jingle" gives 2.
            if (!isSupportedProvider(providerName)) {
                return 0;
            }

            List<String> providers = supportedProvidersAsList();

            for (int i = 0; i < providers.size(); i++) {
                if (providers.get(i).equalsIgnoreCase(providerName)) {
                    return i;
                }
            }

            return 0;
        }

        public static String getProviderFromPosition(int position) {
            // An out-of-range position gives "none" in lowercase, while an in-range one gives the
            // capitalised list entry, so 1 gives "Colibri".
            if (position >= supportedProvidersAsList().size()) {
                //position out of range
                return NONE.toString();
            }

            return supportedProvidersAsList().get(position);
        }

        /**
         * Check to see if a string context is a provider we currently support.
         *
         * @param providerName provider context to check
         * @return true if it can be used, false otherwise
         */
        public static boolean isSupportedProvider(String providerName) {
            // Blank names are rejected up front. Otherwise the match against the supported list
            // ignores case, so "JINGLE" is supported and "clique" is not.
            if (StringUtils.isBlank(providerName)) {
                return false;
            }

            for (String supportedProvider : supportedProvidersAsList()) {
                if (providerName.equalsIgnoreCase(supportedProvider)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Check equality against a string context
         *
         * @param aProvider string context to check
         * @return true if it's equal, false otherwise
         */
        public boolean equals(String aProvider) {
            // Overloads rather than overrides Object.equals, and the comparison is case-sensitive:
            // JINGLE.equals("jingle") is true but JINGLE.equals("Jingle") is false.
            return this.toString().equals(aProvider);
        }

        /**
         * Check equality against a string context, returning true if equality is found
         *
         * @param prov string context to check
         * @return true if it's equal, false otherwise
         */
        public static boolean isValidProvider(String prov) {
            for (Provider p : Provider.values()) {
                // Because prov is typed as String, this calls the overload above. The check is
                // therefore case-sensitive and covers all four constants, clique included, and
                // null gives false.
                if (p.equals(prov)) {
                    return true;
                }
            }

            return false;
        }
    }
}

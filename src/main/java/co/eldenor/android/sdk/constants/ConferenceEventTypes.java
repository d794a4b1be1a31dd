/*
 * String identifiers for conference events, grouped into user, call and caller lifecycle events
 * (created, updated, synced) and the steps a caller takes in a call.
 */
package co.eldenor.android.sdk.constants;

public class ConferenceEventTypes {
    // Call on creation/update/sync the conference and conference user
    public static final String CONFERENCE_USER_CREATED = "conference_user_created";
    public static final String CONFERENCE_USER_UPDATED = "conference_user_update";
    public static final String CONFERENCE_USER_SYNCED = "conference_user_synced";

    /**
     * The call lifecycle uses the same created/updated/synced pattern as the user group above.
     */
    public static final String CONFERENCE_CALL_CREATED = "conference_call_created";
    public static final String CONFERENCE_CALL_UPDATED = "conference_call_updated";
    public static final String CONFERENCE_CALL_SYNCED = "conference_call_synced";

    // Call when a user joins a call
    public static final String CONFERENCE_CALLER_INCOMING_CALL = "conference_caller_incoming_call";
    /**
     * The reject, accept and start events follow an incoming call for a caller.
     */
    public static final String CONFERENCE_CALLER_REJECT_CALL = "conference_caller_reject_call";
    public static final String CONFERENCE_CALLER_ACCEPT_CALL = "conference_caller_accept_call";
    public static final String CONFERENCE_CALLER_START_CALL = "conference_caller_start_call";

    // Add/update/sync conference caller
    public static final String CONFERENCE_CALLER_CREATED = "conference_caller_created";
    /**
     * Created, updated and synced mirror the user and call groups.
     */
    public static final String CONFERENCE_CALLER_UPDATED = "conference_caller_updated";
    public static final String CONFERENCE_CALLER_SYNCED = "conference_caller_synced";

    // Accepts the caller and enters the call
    public static final String CONFERENCE_CALLER_JOIN_CALL = "conference_caller_join_call";
}

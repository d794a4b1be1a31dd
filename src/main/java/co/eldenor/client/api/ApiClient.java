/*
 * Holds the JSON form of a client record: activity timestamps, sync and notification settings,
 * presence flags, timezone and conferencing settings, and links to an owning user and a device.
 * Jackson fills each field from the snake_case key named in its @JsonProperty. Callers use plain
 * accessors that do no checks or conversion. The two overrides extend the base entity-link
 * behaviour: collectEntities appends the owner and device links after the base class's own
 * entries. copyFromRef lets the base class resolve this object from the entity map, then resolves
 * the two links one level down, and only on a deep call.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import org.springframework.util.MultiValueMap;

/**
 * Passes itself as the type argument of ApiEntityLink, so a link to a client elsewhere, such as
 * the one ApiConferenceCaller holds, is typed ApiEntityLink<ApiClient>.
 */
public class ApiClient extends ApiEntityLink<ApiClient> {
	/**
	 * Fixed stamp that Java serialization compares when reading a stream; changing it makes data
	 * written with the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * None of these Date fields carries a serializer annotation, so reading and writing follow the
	 * ObjectMapper's Date settings; a key missing from the payload leaves its field null.
	 */
	@JsonProperty("last_active_at")
	private Date lastActiveAt;
	@JsonProperty("last_idle_at")
	private Date lastIdleAt;
	@JsonProperty("last_locked_at")
	private Date lastLockedAt;
	@JsonProperty("last_focus_at")
	private Date lastFocusAt;
	@JsonProperty("last_blur_at")
	private Date lastBlurAt;
	@JsonProperty("last_visible_at")
	private Date lastVisibleAt;
	@JsonProperty("last_hidden_at")
	private Date lastHiddenAt;
	@JsonProperty("last_signed_in_at")
	private Date lastSignedInAt;
	@JsonProperty("last_signed_out_at")
	private Date lastSignedOutAt;
	@JsonProperty("last_notified_at")
	private Date lastNotifiedAt;
	@JsonProperty("next_report_at")
	private Date nextReportAt;
	@JsonProperty("last_reported_at")
	private Date lastReportedAt;
	@JsonProperty("last_online_at")
	private Date lastOnlineAt;
	@JsonProperty("last_offline_at")
	private Date lastOfflineAt;
	@JsonProperty("last_synced_at")
	private Date lastSyncedAt;
	@JsonProperty("last_push_at")
	private Date lastPushAt;
	/**
	 * synced_at and last_synced_at are separate keys held in independent fields; nothing in this
	 * class copies one into the other.
	 */
	@JsonProperty("synced_at")
	private Date syncedAt;
	/**
	 * Numeric settings use wrapper types, so a key absent from the JSON stays null instead of
	 * becoming zero; no unit is applied or converted here.
	 */
	@JsonProperty("sync_interval")
	private Long syncInterval;
	@JsonProperty("client_data_max_age")
	private Long clientDataMaxAge;
	@JsonProperty("notifications_delay")
	private Integer notificationsDelay;
	/**
	 * The do-not-disturb flags are nullable Booleans, while the schedule and its from/till bounds
	 * stay raw strings, so any parsing of their format happens outside this class.
	 */
	@JsonProperty("notifications_dnd")
	private Boolean notificationsDnd;
	@JsonProperty("notifications_dnd_scheduled")
	private Boolean notificationsDndScheduled;
	@JsonProperty("notifications_dnd_schedule")
	private String notificationsDndSchedule;
	@JsonProperty("notifications_dnd_from")
	private String notificationsDndFrom;
	@JsonProperty("notifications_dnd_till")
	private String notificationsDndTill;
	@JsonProperty("callout_override")
	private String calloutOverride;
	/**
	 * notifications_muted is text, not a Boolean, so whatever value arrives is stored unchanged.
	 */
	@JsonProperty("notifications_muted")
	private String notificationsMuted;
	@JsonProperty("notifications_sound")
	private String notificationsSound;
	@JsonProperty("notifications_mode")
	private String notificationsMode;
	private String name;
	/**
	 * Nullable wrappers: null stands for a missing or null value, which callers must tell apart
	 * from false.
	 */
	@JsonProperty("online")
	private Boolean online;
	@JsonProperty("signed_in")
	private Boolean signedIn;
	private String timezone;
	@JsonProperty("timezone_dst")
	private Boolean timezoneDst;
	@JsonProperty("timezone_offset")
	private String timezoneOffset;
	@JsonProperty("conference_provider")
	private String conferenceProvider;
	@JsonProperty("conference_mode")
	private String conferenceMode;
	/**
	 * Microphone and camera settings are strings, not Booleans, so values are kept exactly as
	 * sent.
	 */
	@JsonProperty("mic_enabled")
	private String micEnabled;
	@JsonProperty("cam_enabled")
	private String camEnabled;
	/**
	 * These two links are the references that collectEntities gathers and that a deep copyFromRef
	 * resolves.
	 */
	private ApiEntityLink<ApiUser> owner;
	private ApiEntityLink<ApiDevice> device;

	/**
	 * Getters return the stored reference itself, so a caller that changes a returned Date or link
	 * changes this object too.
	 */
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getSignedIn() {
		return signedIn;
	}

	public void setSignedIn(Boolean signedIn) {
		this.signedIn = signedIn;
	}

	public Date getSyncedAt() {
		return syncedAt;
	}

	public void setSyncedAt(Date syncedAt) {
		this.syncedAt = syncedAt;
	}

	public Date getLastSignedInAt() {
		return lastSignedInAt;
	}

	public void setLastSignedInAt(Date lastSignedInAt) {
		this.lastSignedInAt = lastSignedInAt;
	}

	public Date getLastSignedOutAt() {
		return lastSignedOutAt;
	}

	public void setLastSignedOutAt(Date lastSignedOutAt) {
		this.lastSignedOutAt = lastSignedOutAt;
	}

	public Date getLastNotifiedAt() {
		return lastNotifiedAt;
	}

	public void setLastNotifiedAt(Date lastNotifiedAt) {
		this.lastNotifiedAt = lastNotifiedAt;
	}

	public Date getLastSyncedAt() {
		return lastSyncedAt;
	}

	public void setLastSyncedAt(Date lastSyncedAt) {
		this.lastSyncedAt = lastSyncedAt;
	}

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public Date getLastOnlineAt() {
		return lastOnlineAt;
	}

	public void setLastOnlineAt(Date lastOnlineAt) {
		this.lastOnlineAt = lastOnlineAt;
	}

	public Date getLastOfflineAt() {
		return lastOfflineAt;
	}

	public void setLastOfflineAt(Date lastOfflineAt) {
		this.lastOfflineAt = lastOfflineAt;
	}

	public Date getLastReportedAt() {
		return lastReportedAt;
	}

	public void setLastReportedAt(Date lastReportedAt) {
		this.lastReportedAt = lastReportedAt;
	}

	public Date getNextReportAt() {
		return nextReportAt;
	}

	public void setNextReportAt(Date nextReportAt) {
		this.nextReportAt = nextReportAt;
	}

	public Date getLastActiveAt() {
		return lastActiveAt;
	}

	public void setLastActiveAt(Date lastActiveAt) {
		this.lastActiveAt = lastActiveAt;
	}

	public Date getLastIdleAt() {
		return lastIdleAt;
	}

	public void setLastIdleAt(Date lastIdleAt) {
		this.lastIdleAt = lastIdleAt;
	}

	public Date getLastLockedAt() {
		return lastLockedAt;
	}

	public void setLastLockedAt(Date lastLockedAt) {
		this.lastLockedAt = lastLockedAt;
	}

	public Date getLastFocusAt() {
		return lastFocusAt;
	}

	public void setLastFocusAt(Date lastFocusAt) {
		this.lastFocusAt = lastFocusAt;
	}

	public Date getLastBlurAt() {
		return lastBlurAt;
	}

	public void setLastBlurAt(Date lastBlurAt) {
		this.lastBlurAt = lastBlurAt;
	}

	public Date getLastVisibleAt() {
		return lastVisibleAt;
	}

	public void setLastVisibleAt(Date lastVisibleAt) {
		this.lastVisibleAt = lastVisibleAt;
	}

	public Date getLastHiddenAt() {
		return lastHiddenAt;
	}

	public void setLastHiddenAt(Date lastHiddenAt) {
		this.lastHiddenAt = lastHiddenAt;
	}

	public Date getLastPushAt() {
		return lastPushAt;
	}

	public void setLastPushAt(Date lastPushAt) {
		this.lastPushAt = lastPushAt;
	}

	public Long getSyncInterval() {
		return syncInterval;
	}

	public void setSyncInterval(Long syncInterval) {
		this.syncInterval = syncInterval;
	}

	public Integer getNotificationsDelay() {
		return notificationsDelay;
	}

	public void setNotificationsDelay(Integer notificationsDelay) {
		this.notificationsDelay = notificationsDelay;
	}

	public Boolean getNotificationsDnd() {
		return notificationsDnd;
	}

	public void setNotificationsDnd(Boolean notificationsDnd) {
		this.notificationsDnd = notificationsDnd;
	}

	public Boolean getNotificationsDndScheduled() {
		return notificationsDndScheduled;
	}

	public void setNotificationsDndScheduled(Boolean notificationsDndScheduled) {
		this.notificationsDndScheduled = notificationsDndScheduled;
	}

	public String getNotificationsDndSchedule() {
		return notificationsDndSchedule;
	}

	public void setNotificationsDndSchedule(String notificationsDndSchedule) {
		this.notificationsDndSchedule = notificationsDndSchedule;
	}

	public String getNotificationsDndFrom() {
		return notificationsDndFrom;
	}

	public void setNotificationsDndFrom(String notificationsDndFrom) {
		this.notificationsDndFrom = notificationsDndFrom;
	}

	public String getNotificationsDndTill() {
		return notificationsDndTill;
	}

	public void setNotificationsDndTill(String notificationsDndTill) {
		this.notificationsDndTill = notificationsDndTill;
	}

	public String getNotificationsMode() {
		return notificationsMode;
	}

	public void setNotificationsMode(String notificationsMode) {
		this.notificationsMode = notificationsMode;
	}

	public String getNotificationsSound() {
		return notificationsSound;
	}

	public void setNotificationsSound(String notificationsSound) {
		this.notificationsSound = notificationsSound;
	}

	public String getCalloutOverride() {
		return calloutOverride;
	}

	public void setCalloutOverride(String calloutOverride) {
		this.calloutOverride = calloutOverride;
	}

	public String getNotificationsMuted() {
		return notificationsMuted;
	}

	public void setNotificationsMuted(String notificationsMuted) {
		this.notificationsMuted = notificationsMuted;
	}

	public Long getClientDataMaxAge() {
		return clientDataMaxAge;
	}

	public void setClientDataMaxAge(Long clientDataMaxAge) {
		this.clientDataMaxAge = clientDataMaxAge;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Boolean getTimezoneDst() {
		return timezoneDst;
	}

	public void setTimezoneDst(Boolean timezoneDst) {
		this.timezoneDst = timezoneDst;
	}

	public String getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(String timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

	public String getConferenceProvider() {
		return conferenceProvider;
	}

	public void setConferenceProvider(String conferenceProvider) {
		this.conferenceProvider = conferenceProvider;
	}

	public String getConferenceMode() {
		return conferenceMode;
	}

	public void setConferenceMode(String conferenceMode) {
		this.conferenceMode = conferenceMode;
	}

	public String getMicEnabled() {
		return micEnabled;
	}

	public void setMicEnabled(String micEnabled) {
		this.micEnabled = micEnabled;
	}

	public String getCamEnabled() {
		return camEnabled;
	}

	public void setCamEnabled(String camEnabled) {
		this.camEnabled = camEnabled;
	}

	/**
	 * The base class adds its entries first, then owner and device are appended in that order;
	 * both are handed to the helper as they stand, null included, so null handling rests with
	 * ApiEntity.collectEntity.
	 */
	@Override
	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		ApiEntity.collectEntity(entities, owner);
		ApiEntity.collectEntity(entities, device);
	}

	/**
	 * deep is passed to the base class unchanged; with deep false nothing more happens. Example:
	 * copyFromRef(map, true) on a client with a device but no owner runs super(map, true), skips
	 * owner, then calls device.copyFromRef(map, false), leaving the device's own links as they
	 * are.
	 */
	@Override
	public void copyFromRef(MultiValueMap<String, ApiEntity> entityMap, boolean deep) {
		super.copyFromRef(entityMap, deep);
		if (deep) {
			// The null checks matter because these are instance calls; a missing owner or device
			// would otherwise throw a NullPointerException.
			if (owner != null)
				owner.copyFromRef(entityMap, false);
			if (device != null)
				device.copyFromRef(entityMap, false);
		}
	}
}

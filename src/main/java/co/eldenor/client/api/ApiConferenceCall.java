/*
 * Represents a conference call in JSON: provider and identifiers, dial-in details, start and
 * finish times, mode, status, and links to the conference user who started it, the conversation it
 * belongs to, and role lists of conference users. Jackson fills the fields and callers use plain
 * accessors. The two overrides handle the startedBy and conversation links like the other entity
 * classes: the base class runs first, then the links, which are resolved one level down only on a
 * deep call.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiConferenceCall extends ApiEntityLink<ApiConferenceCall> {
	private static final long serialVersionUID = 1L;

	private String provider;
	private String uid;
	private String uuid;
	@JsonProperty("dial_in")
	private String dialIn;
	private String password;
	@JsonProperty("started_by")
	private ApiEntityLink<ApiConferenceUser> startedBy;
	private ApiEntityLink<ApiConversation> conversation;
	@JsonProperty("started_at")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date startedAt;
	@JsonProperty("finished_at")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date finishedAt;
	private String mode;
	/**
	 * Each role list holds links to conference users and may be null when its key is absent; the
	 * getters return the stored list itself, so a caller's changes show up in this object.
	 */
	private List<ApiEntityLink<ApiConferenceUser>> moderators;
	private List<ApiEntityLink<ApiConferenceUser>> members;
	private List<ApiEntityLink<ApiConferenceUser>> outcasts;
	private String status;

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDialIn() {
		return dialIn;
	}

	public void setDialIn(String dialIn) {
		this.dialIn = dialIn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ApiEntityLink<ApiConferenceUser> getStartedBy() {
		return startedBy;
	}

	public void setStartedBy(ApiEntityLink<ApiConferenceUser> startedBy) {
		this.startedBy = startedBy;
	}

	public ApiEntityLink<ApiConversation> getConversation() {
		return conversation;
	}

	public void setConversation(ApiEntityLink<ApiConversation> conversation) {
		this.conversation = conversation;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(Date startedAt) {
		this.startedAt = startedAt;
	}

	public Date getFinishedAt() {
		return finishedAt;
	}

	public void setFinishedAt(Date finishedAt) {
		this.finishedAt = finishedAt;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public List<ApiEntityLink<ApiConferenceUser>> getModerators() {
		return moderators;
	}

	public void setModerators(List<ApiEntityLink<ApiConferenceUser>> moderators) {
		this.moderators = moderators;
	}

	public List<ApiEntityLink<ApiConferenceUser>> getMembers() {
		return members;
	}

	public void setMembers(List<ApiEntityLink<ApiConferenceUser>> members) {
		this.members = members;
	}

	public List<ApiEntityLink<ApiConferenceUser>> getOutcasts() {
		return outcasts;
	}

	public void setOutcasts(List<ApiEntityLink<ApiConferenceUser>> outcasts) {
		this.outcasts = outcasts;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		ApiEntity.collectEntity(entities, startedBy);
		ApiEntity.collectEntity(entities, conversation);
	}

	/**
	 * With deep true, the started-by user and the conversation are resolved with deep false, so
	 * the conversation's own groups and members are not resolved from here, since ApiConversation
	 * handles those only when deep is true.
	 */
	@Override
	public void copyFromRef(MultiValueMap<String, ApiEntity> entityMap, boolean deep) {
		super.copyFromRef(entityMap, deep);
		if (deep) {
			if (startedBy != null)
				startedBy.copyFromRef(entityMap, false);
			if (conversation != null)
				conversation.copyFromRef(entityMap, false);
		}
	}
}

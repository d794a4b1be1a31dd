/*
 * Ties one conference call, one conference user and one client to join and leave times and a
 * status, read from and written to JSON. collectEntities appends the call and user links after the
 * base class's entries, and a deep copyFromRef resolves those two links shallowly after resolving
 * itself.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiConferenceCaller extends ApiEntityLink<ApiConferenceCaller> {
	private static final long serialVersionUID = 1L;

	private ApiEntityLink<ApiConferenceCall> call;
	private ApiEntityLink<ApiConferenceUser> user;
	/**
	 * Both times are written through IsoDateSerializer but read with the mapper's default Date
	 * handling.
	 */
	@JsonProperty("joined_at")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date joinedAt;
	@JsonProperty("left_at")
	@JsonSerialize(using = IsoDateSerializer.class)
	private Date leftAt;
	private ApiEntityLink<ApiClient> client;
	private String status;

	public ApiEntityLink<ApiConferenceCall> getCall() {
		return call;
	}

	public void setCall(ApiEntityLink<ApiConferenceCall> call) {
		this.call = call;
	}

	public ApiEntityLink<ApiConferenceUser> getUser() {
		return user;
	}

	public void setUser(ApiEntityLink<ApiConferenceUser> user) {
		this.user = user;
	}

	public void setJoinedAt(Date joinedAt) {
		this.joinedAt = joinedAt;
	}

	public Date getJoinedAt() {
		return joinedAt;
	}

	public void setLeftAt(Date leftAt) {
		this.leftAt = leftAt;
	}

	public Date getLeftAt() {
		return leftAt;
	}

	public ApiEntityLink<ApiClient> getClient() {
		return client;
	}

	public void setClient(ApiEntityLink<ApiClient> client) {
		this.client = client;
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
		ApiEntity.collectEntity(entities, call);
		ApiEntity.collectEntity(entities, user);
	}

	/**
	 * Example: copyFromRef(map, true) runs super(map, true), then call.copyFromRef(map, false), so
	 * the call's startedBy and conversation links stay unresolved.
	 */
	@Override
	public void copyFromRef(MultiValueMap<String, ApiEntity> entityMap, boolean deep) {
		super.copyFromRef(entityMap, deep);
		if (deep) {
			if (call != null)
				call.copyFromRef(entityMap, false);
			if (user != null)
				user.copyFromRef(entityMap, false);
		}
	}
}

/*
 * Maps rows of the "users" table to and from UserModel and keeps each user's avatars in step
 * through the avatar accessor. fromCursor and toContentValues handle the flat columns, while
 * loadNested and saveNested handle the avatar list. The default projection used for reads is the
 * full column set minus the password length.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.model.api.AvatarModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.ApiAvatar;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.Links;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data access object for User
 */

public abstract class UserAccess extends BaseApiEntityAccess<UserModel, ApiUser> {
  private static final String TAG = UserAccess.class.getName();

  /**
   * Computed once per instance, after the superclass constructor has run, and returned unchanged
   * by every getDefaultProjection call.
   */
  private final String[] mDefaultProjection = initDefaultProjection();

  public UserAccess(Context ctx) {
    super(ctx, UserModel.class, "users");
  }

  @Override
  public UserModel fromCursor(String authority, UserModel model, Cursor cursor, boolean nested) {
    model = super.fromCursor(authority, model, cursor, nested);

    model.setLogin(getString(cursor, "login"));
    model.setEmail(getString(cursor, "email"));
    model.setStatus(getString(cursor, "status"));
    model.setActive(getBoolean(cursor, "active"));
    model.setFirstName(getString(cursor, "first_name"));
    model.setLastName(getString(cursor, "last_name"));
    model.setMobilePhone(getString(cursor, "mobile_phone"));
    model.setSearchable(getBoolean(cursor, "searchable"));
    model.setPasswordLength(getLong(cursor, "password_length"));

    return model;
  }

  /**
   * Copies the full column list into a mutable list and removes every password_length entry, so a
   * full projection of login, email and password_length becomes login and email.
   */
  private String[] initDefaultProjection() {
    String[] allColumns = initProjections().get(ProjectionKind.FULL);
    String[] excludeColumns = { "password_length" };

    final List<String> allColsList = new ArrayList<String>(Arrays.asList(allColumns));
    allColsList.removeAll(Arrays.asList(excludeColumns));

    return allColsList.toArray(new String[allColsList.size()]);
  }

  @Override
  public String[] getDefaultProjection() {
    return mDefaultProjection;
  }

  @Override
  public ContentValues toContentValues(String authority, UserModel model, ContentValues values) {
    // Only non-null fields are put, so a model with just an email set adds only the email column
    // to whatever the superclass wrote, leaving other stored columns untouched on update.
    values = super.toContentValues(authority, model, values);

    if (model.getLogin() != null) {
      values.put("login", model.getLogin());
    }

    if (model.getEmail() != null) {
      values.put("email", model.getEmail());
    }

    if (model.getStatus() != null) {
      values.put("status", model.getStatus());
    }

    if (model.getActive() != null) {
      // Boolean flags are stored through asInteger rather than as Java booleans; searchable below
      // follows the same rule.
      values.put("active", asInteger(model.getActive()));
    }

    if (model.getFirstName() != null) {
      values.put("first_name", model.getFirstName());
    }

    if (model.getLastName() != null) {
      values.put("last_name", model.getLastName());
    }

    if (model.getMobilePhone() != null) {
      values.put("mobile_phone", model.getMobilePhone());
    }

    if (model.getSearchable() != null) {
      values.put("searchable", asInteger(model.getSearchable()));
    }

    if (model.getPasswordLength() != null) {
      values.put("password_length", model.getPasswordLength());
    }

    return values;
  }

  @Override
  public UserModel loadNested(String authority, UserModel model, boolean nested) {
    AvatarModel$$OrmAccessor accessor = EldeNorOrm.avatarModelAccess();
    // Replaces the model's avatar list with the rows stored for this user; the nested flag is not
    // consulted here.
    model.setAvatars(accessor.toParent(accessor.getByUser(authority, model)));

    return model;
  }

  @Override
  public int saveNested(String authority, UserModel model) {
    if (CollectionUtils.isNotEmpty(model.getAvatars())) {
      AvatarModel$$OrmAccessor accessor = EldeNorOrm.avatarModelAccess();
      List<ApiAvatar> avatars = new ArrayList<ApiAvatar>();

      for (ApiAvatar avatar : model.getAvatars()) {
        // Each avatar is pointed at this user's local row before saving, so the stored avatar is
        // linked back to its parent.
        avatar.setUser(getLink(authority, localId(authority, model)));

        AvatarModel nested = accessor.save(authority, accessor.fromParent(avatar));
        // Avatars whose save returns null are left out of the list written back to the model.
        if (nested != null) {
          avatars.add(nested);
        }
      }

      model.setAvatars(avatars);
    }

    // Always reports zero, whatever the number of avatars saved.
    return 0;
  }

  public Links.ApiUserLink getUserLink(SdkContext sdkContext) {
    Links.ApiUserLink result = new Links.ApiUserLink();
    result.setId(sdkContext.getUserId());
    // The reference is derived from both the current user id and the self user id held by the SDK
    // context.
    result.setRef(getRef(sdkContext.getUserId(), sdkContext.getSelfUserId()));
    return result;
  }
}

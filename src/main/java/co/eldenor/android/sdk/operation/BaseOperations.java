/*
 * Static helpers shared by the operation classes: a base-URL lookup, a way to queue a local change
 * set for syncing, direct getters for the EldeNorOrm data accessors, and getters for the remote
 * API operation groups. Each API getter reads its group from the connection's EldeNor api. On
 * NotAuthorizedException it refreshes the connection and tries exactly once more, and a second
 * failure reaches the caller.
 */
package co.eldenor.android.sdk.operation;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.ClientAccess;
import co.eldenor.android.sdk.dao.api.ContactAccess;
import co.eldenor.android.sdk.dao.api.ConversationAccess;
import co.eldenor.android.sdk.dao.api.ConversationMemberAccess;
import co.eldenor.android.sdk.dao.api.DeviceAccess;
import co.eldenor.android.sdk.dao.api.GroupAccess;
import co.eldenor.android.sdk.dao.api.GroupMemberAccess;
import co.eldenor.android.sdk.dao.api.KeyAccess;
import co.eldenor.android.sdk.dao.api.MessageAccess;
import co.eldenor.android.sdk.dao.api.MessageAttachmentAccess;
import co.eldenor.android.sdk.dao.api.MessageRecipientAccess;
import co.eldenor.android.sdk.dao.api.UserAccess;
import co.eldenor.android.sdk.model.local.BaseLocalModel;
import co.eldenor.android.sdk.model.local.TransactionModel;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.UriUtils;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.MessagingOperations;
import co.eldenor.client.api.UserOperations;

import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;

/**
 * Package-private and abstract with only static members, so it is reached through subclasses such
 * as AvatarOperations or by static calls from this package.
 */
abstract class BaseOperations {
  private static final String TAG = BaseOperations.class.getName();
  /**
   * The five API getters below all log this same message.
   */
  private static final String NOT_AUTHORIZED_EX = "Not authorized exception encountered, refreshing and retrying...";

  public BaseOperations() {}

  /**
   * Returns null while EldeNorOrm has no application context; otherwise UriUtils builds the URL
   * for the given entity id.
   */
  public static String getBaseUrl(final String entityId) {
    final Context context = getAppContext();
    if (context == null) {
      return null;
    }
    return UriUtils.getBaseUrl(getAppContext(), entityId);
  }

  /**
   * Stores the change set as a new TransactionModel for the context user, starts that user's sync
   * work and returns the transaction's local id. The work is started only after create succeeds; a
   * null result throws RuntimeException and nothing is scheduled.
   */
  public static Long saveAndSync(final SdkContext context, final ApiSyncChangeSet changeSet) {
    final TransactionModel transaction = new TransactionModel();
    transaction.setChanges(changeSet);
    final BaseLocalModel result = EldeNorOrm.transactionModelAccess().create(context.getUserId(), transaction);
    if (result == null) {
      throw new RuntimeException("Failed to create transaction");
    }
    SdkServiceLauncher.startUserSyncWork(getAppContext(), context.getUserId());
    return result.getLocalId();
  }

  /**
   * getBaseUrl and saveAndSync both take their Android context from EldeNorOrm through this call.
   */
  public static Context getAppContext() {
    return EldeNorOrm.context();
  }

  /**
   * This getter and the accessor getters that follow delegate straight to EldeNorOrm, with no
   * caching or checks of their own.
   */
  public static ClientAccess getClientAccess() {
    return EldeNorOrm.clientModelAccess();
  }

  public static ContactAccess getContactAccess() {
    return EldeNorOrm.contactModelAccess();
  }

  public static ConversationAccess getConversationAccess() {
    return EldeNorOrm.conversationModelAccess();
  }

  public static ConversationMemberAccess getConversationMemberAccess() {
    return EldeNorOrm.conversationMemberModelAccess();
  }

  public static GroupAccess getGroupAccess() {
    return EldeNorOrm.groupModelAccess();
  }

  public static GroupMemberAccess getGroupMemberAccess() {
    return EldeNorOrm.groupMemberModelAccess();
  }
  
  public static DeviceAccess getDeviceAccess() {
    return EldeNorOrm.deviceModelAccess();
  }

  public static KeyAccess getKeyAccess() {
    return EldeNorOrm.keyModelAccess();
  }

  public static MessageAccess getMessageAccess() {
    return EldeNorOrm.messageModelAccess();
  }

  public static MessageRecipientAccess getMessageRecipientAccess() {
    return EldeNorOrm.messageRecipientModelAccess();
  }

  public static MessageAttachmentAccess getMessageAttachmentAccess() {
    return EldeNorOrm.messageAttachmentModelAccess();
  }

  public static UserAccess getUserAccess() {
    return EldeNorOrm.userModelAccess();
  }

  /**
   * The refresh and retry cover only obtaining the operations object; requests made through it
   * later are not retried here, and callers such as AvatarOperations repeat the same pattern
   * around their own requests.
   */
  public static co.eldenor.client.api.ClientOperations getClientOperations(Connection<EldeNor> connection) {
    co.eldenor.client.api.ClientOperations clientOperations;
    try {
      clientOperations = connection.getApi().clientOperations();
    } catch (NotAuthorizedException e) {
      Log.v(TAG, NOT_AUTHORIZED_EX);
      connection.refresh();
      clientOperations = connection.getApi().clientOperations();
    }
    return clientOperations;
  }

  public static co.eldenor.client.api.KeyOperations getKeyOperations(Connection<EldeNor> connection) {
    co.eldenor.client.api.KeyOperations keyOperations;
    try {
      keyOperations = connection.getApi().keyOperations();
    } catch (NotAuthorizedException e) {
      Log.v(TAG, NOT_AUTHORIZED_EX);
      connection.refresh();
      keyOperations = connection.getApi().keyOperations();
    }
    return keyOperations;
  }

  public static MessagingOperations getMessagingOperations(Connection<EldeNor> connection) {
    MessagingOperations messagingOperations;
    try {
      messagingOperations = connection.getApi().messagingOperations();
    } catch (NotAuthorizedException e) {
      Log.v(TAG, NOT_AUTHORIZED_EX);
      connection.refresh();
      messagingOperations = connection.getApi().messagingOperations();
    }
    return messagingOperations;
  }

  /**
   * Used by AvatarOperations for both avatar upload and avatar download.
   */
  public static UserOperations getUserOperations(Connection<EldeNor> connection) {
    UserOperations userOperations;
    try {
      userOperations = connection.getApi().userOperations();
    } catch (NotAuthorizedException e) {
      Log.v(TAG, NOT_AUTHORIZED_EX);
      connection.refresh();
      userOperations = connection.getApi().userOperations();
    }
    return userOperations;
  }

  /**
   * The class name is written out in full to keep it apart from the SyncOperations class in this
   * package, whose mergeChangeSets and save methods BaseSyncWorker calls.
   */
  public static co.eldenor.client.api.SyncOperations getSyncOperations(Connection<EldeNor> connection) {
    co.eldenor.client.api.SyncOperations syncOperations;
    try {
      syncOperations = connection.getApi().syncOperations();
    } catch (NotAuthorizedException e) {
      Log.v(TAG, NOT_AUTHORIZED_EX);
      connection.refresh();
      syncOperations = connection.getApi().syncOperations();
    }
    return syncOperations;
  }
}

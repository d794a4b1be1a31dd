/*
 * Decrypts the current user's stored encrypted messages in batches and writes the plaintext
 * results back through the messenger content provider. doWork holds a static lock across all
 * instances while it loads the user's private keys and chooses a batch. The batch comes from the
 * shared priority id set fed by addPriorityMessagesToDecrypt, or else from the general query of
 * undecrypted messages. Each message's content and attachment file names are decrypted with a
 * symmetric key obtained per message, and the content results are applied as one batch.
 * Non-priority workers flag themselves for rescheduling while priority ids or undecrypted messages
 * remain.
 */
package co.eldenor.android.sdk.worker;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageModel$$OrmAccessor;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

public class CryptoWorker extends BaseWorker
{
  private static String TAG                        = CryptoWorker.class.getSimpleName();
  /**
   * Messages decrypted per run; doWork cuts this to a fifth while a conference call is active.
   */
  private static final int DECRYPT_BATCH_SIZE      = 50;
  private static final int PRIORITY_CHUNK_SIZE     = 50;
  /**
   * Static lock, so only one worker at a time, priority or not, runs fetch-and-decrypt and the
   * reschedule check.
   */
  private static final Integer sSyncronizeOn       = -1;

  /**
   * Server ids waiting for priority decryption, shared by every worker and kept in insertion
   * order; compound steps also lock on the set itself.
   */
  private static final Set<Long> sPriorityMessagesToDecryptSet = Collections.synchronizedSet(new LinkedHashSet<Long>());

  private SdkContext mSdkContext;
  private Context mContext;
  private int mBatchSize = DECRYPT_BATCH_SIZE;
  /**
   * Set by loadMessages; when true, decryptMessages keeps going even though priority ids are
   * queued.
   */
  private boolean mIsDecryptingPriorityMessages;
  /**
   * True only for workers built by startPriorityDecryption, which handle only queued priority ids
   * and never ask to be rescheduled.
   */
  private boolean mPriorityDecryption;

  public CryptoWorker(Context context, SdkContext sdkContext, boolean priorityDecryption)
  {
    mContext = context;
    mSdkContext = sdkContext;
    mPriorityDecryption = priorityDecryption;
  }


  /**
   * Runs the whole priority pass synchronously on the caller's thread.
   */
  public static void startPriorityDecryption( Context context, SdkContext sdkContext)
  {
    (new CryptoWorker( context, sdkContext, true)).doWork();
  }

  @Override
  public void doWork()
  {
    if (ConferenceCallWorker.getIsCallActive()){
      // Example: 50 / 5 gives batches of 10 messages during a call.
      mBatchSize = DECRYPT_BATCH_SIZE / 5;
    }

    try {
        synchronized (sSyncronizeOn) {
          fetchAndDecrypt();
          // With no queued priority ids and no undecrypted messages left, it returns without
          // flagging rescheduling.
          if (!requireWorkToBeScheduled()) {
            return;
          }
          if (!mPriorityDecryption) {
            Log.d(TAG, "needs scheduling");
            setNeedsScheduling(true);
          }
        }
    } catch (Exception e) {
      Log.e(TAG, "Failed to fetch and decrypt", e);
    }
  }

  /**
   * Adds messages to the priority set for decryption, moving already present ones to the end.
   *
   * @param pServerOidSet
   * Ids of messages that need priority decryption
   * @return
   * True if any of the messages were not in the previous set
   */
  public static boolean addPriorityMessagesToDecrypt(Set<Long> pServerOidSet)
  {
    boolean needsUpdate = false;
    synchronized (sPriorityMessagesToDecryptSet) {
      // Checked before removal, so the result is true only when at least one id was not already
      // queued.
      needsUpdate = !sPriorityMessagesToDecryptSet.containsAll(pServerOidSet);
      sPriorityMessagesToDecryptSet.removeAll(pServerOidSet);
      // Removing and re-adding moves existing ids to the end. Example: set {1,2,3} plus {2,4}
      // returns true and leaves {1,3,2,4}.
      sPriorityMessagesToDecryptSet.addAll(pServerOidSet);
    }
    return needsUpdate;
  }


  private void fetchAndDecrypt()
  {
    Map<Long, PrivateKey> privateKeys = getPrivateKeys();
    // With no loadable keys nothing is queried and no batch is processed.
    if (privateKeys.isEmpty()) {
      Log.e(TAG, "Unable to decrypt messages because no private keys exist for user");
      return;
    }

    List<MessageModel> toDecrypt = loadMessages(privateKeys);
    try {
      if (!toDecrypt.isEmpty()) {
        List<MessageModel> result = decryptMessages(toDecrypt.iterator(), privateKeys);
        // The list is empty when the first message throws or the loop stops before any message.
        if (CollectionUtils.isNotEmpty(result)) {
          saveDecryptResults(result);
        }
      }
    } catch (Exception e) {
      // A failure in decryption or saving is logged at debug level and the batch's results are not
      // written.
      Log.d(TAG, "Decryption failed", e);
    }
  }


  private boolean requireWorkToBeScheduled()
  {
    return !sPriorityMessagesToDecryptSet.isEmpty() || hasMessagesToDecrypt(mSdkContext.getUserId());
  }


  private List<MessageModel> loadMessages(Map<Long, PrivateKey> privateKeys)
  {
    List<MessageModel> result;
    // Queued priority ids win even in a non-priority worker; a priority worker with an empty set
    // gets an empty list.
    if (!sPriorityMessagesToDecryptSet.isEmpty()) {
      result = queryPriorityMessages();
      mIsDecryptingPriorityMessages = true;
    } else if (!mPriorityDecryption) {
      Log.d(TAG, "Decrypting non-priority messages");
      result = queryEncryptedMessages(privateKeys, mBatchSize);
      mIsDecryptingPriorityMessages = false;
    } else {
      result = new ArrayList<>();
      mIsDecryptingPriorityMessages = false;
    }
    return result;
  }


  private List<MessageModel> queryPriorityMessages()
  {
    Set<Long> nextDecryptGroup = new HashSet<>();
    synchronized (sPriorityMessagesToDecryptSet) {
      // take the most recently added entries, up to the batch size
      Iterator<Long> iter = sPriorityMessagesToDecryptSet.iterator();
      // The counter falls from the set size, so only the last mBatchSize ids are taken and
      // removed. Example: 60 ids with batch 50 skip the first 10 and take the remaining 50, while
      // 30 ids are all taken.
      int priorityQueueSize = sPriorityMessagesToDecryptSet.size();
      while (iter.hasNext()) {
        Long currentMessage = iter.next();
        if (priorityQueueSize <= mBatchSize) {
          nextDecryptGroup.add(currentMessage);
          iter.remove();
        }
        priorityQueueSize--;
      }
    }

    return queryEncryptedMessages(nextDecryptGroup);
  }


  /**
   * Builds a map from the ORM's decryption key map, loading each key through
   * CredentialStoreSupport with Target.BOTH; entries whose key loads as null are left out.
   */
  private Map<Long, PrivateKey> getPrivateKeys()
  {
    Map<Long, PrivateKey> result = new HashMap<>();
    Map<Long, String> model = EldeNorOrm.keyModelAccess().getDecryptionKeyMap(mSdkContext.getUserId());
    if (CollectionUtils.isNotEmpty(model)) {
      CredentialStoreSupport cs = CredentialStoreSupport.getInstance();
      for (Map.Entry<Long, String> entry : model.entrySet()) {
        PrivateKey privateKey = cs.loadPrivateKey(mSdkContext.getUserId(), entry.getValue(), CredentialStoreSupport.Target.BOTH);
        if (privateKey != null) {
          result.put(entry.getKey(), privateKey);
        }
      }
    }
    return result;
  }


  /**
   * Determine if there are any messages for the user which need to be decrypted
   *
   * @param userId
   * EldeNor user id
   * @return
   * True if one or more messages require decryption
   */
  public static boolean hasMessagesToDecrypt(String userId)
  {
    return EldeNorOrm.messageModelAccess().hasMessagesToDecrypt(userId);
  }


  private List<MessageModel> queryEncryptedMessages(Map<Long, PrivateKey> privateKeys, int limit)
  {
    return EldeNorOrm.messageModelAccess().getMessagesToDecrypt(mSdkContext.getUserId(), limit);
  }


  private List<MessageModel> queryEncryptedMessages(Set<Long> prioritySet)
  {
    return EldeNorOrm.messageModelAccess().getMessagesToDecrypt(mSdkContext.getUserId(), prioritySet);
  }


  /**
   * Turns each partial result model into one content provider update on that message's URI and
   * applies them all in a single applyBatch call.
   */
  private void saveDecryptResults(List<MessageModel> toSave)
  {
    ArrayList<ContentProviderOperation> postDecryptOps = new ArrayList<>();
    MessageModel$$OrmAccessor env = EldeNorOrm.messageModelAccess();
    for (MessageModel model : toSave) {
      Uri messageUri = env.getEntityUri(mSdkContext.getUserId(), env.localIdFromRef(model.getRef()));
      ContentValues cv = env.toContentValues(mSdkContext.getUserId(), model, new ContentValues());
      // Drops these two columns so the update leaves them untouched.
      cv.remove("conversation_id");
      cv.remove("oid");
      postDecryptOps.add(ContentProviderOperation.newUpdate(messageUri)
        .withValues(cv)
        .build());
    }

    try {
      ContentResolver resolver = mContext.getContentResolver();
      ContentProviderResult[] results = resolver.applyBatch(EldeNorMessengerProvider.getAuthority(), postDecryptOps);
      // A count mismatch is only logged; results are not checked one by one.
      if (results.length != toSave.size()) {
        Log.w(TAG, "Update result count does not match decrypt result count");
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Remote exception encountered during post-decrypt update", e);
    } catch (OperationApplicationException e) {
      Log.e(TAG, "Operation application exception encountered during post-decrypt update", e);
    }
  }


  private List<MessageModel> decryptMessages(Iterator<MessageModel> messages, Map<Long, PrivateKey> privateKeys)
  {
    List<MessageModel> results = new ArrayList<>();
    // The loop ends when the worker is stopped, the batch runs out, or priority ids arrive during
    // a non-priority batch.
    while (!isStopped() && messages.hasNext() && (sPriorityMessagesToDecryptSet.isEmpty() || mIsDecryptingPriorityMessages)) {
      MessageModel current = messages.next();
      try {
        results.add(decryptMessage(current, privateKeys));
      }
      catch (Exception e) { // stop processing the batch on the first failure
        Log.w(TAG, "Failed to decrypt message", e);
        break;
      }
    }
    return results;
  }


  /**
   * An invalid algorithm or missing symmetric key gives a failed result; an exception from content
   * or attachment handling also gives a failed result and discards any decrypted content.
   */
  private MessageModel decryptMessage(MessageModel message, Map<Long, PrivateKey> privateKeys)
  {
    if (!CryptoSupport.validateMessageAlgorithm(message.getAlgorithm())) {
      return getDecryptResult(message, null, null);
    }

    SecretKey key = MessageOperations.getSymmetricKey(mSdkContext, message, privateKeys);
    if (key == null) {
      return getDecryptResult(message, null, null);
    }

    try {
      MessageModel result = decryptMessageContent(message, key);
      if (message.getAttachmentCount() > 0) {
        decryptMessageAttachments(message, key);
      }
      return result;
    } catch (Exception e) {
      Log.w(TAG, "Failed to decrypt message", e);
      return getDecryptResult(message, null, key);
    }
  }


  private MessageModel decryptMessageContent(MessageModel message, SecretKey key)
  {
    // Uses the Base64 message IV when present, otherwise CryptoSupport's empty IV sized to
    // SYMMETRIC_BLOCK_SIZE.
    byte[] iv = !StringUtils.isBlank(message.getIv()) ? Base64.decode(message.getIv(), Base64.NO_WRAP) : CryptoSupport.getEmptyIv(CryptoSupport.SYMMETRIC_BLOCK_SIZE);
    String decrypted = CryptoSupport.decryptString(key, message.getContent(), iv);
    // A null decrypted string makes getDecryptResult mark the message failed.
    return getDecryptResult(message, decrypted, key);
  }


  private void decryptMessageAttachments(MessageModel message, SecretKey key)
  {
    Long localId = EldeNorOrm.messageModelAccess().localId(mSdkContext.getUserId(), message);
    // Selects this message's attachments that still have an encrypted file name and no plain one,
    // newest first.
    String selection = EldeNorMessengerProvider.columnEq("message_id") + " AND file_name_content IS NOT NULL AND file_name_plain IS NULL";
    String[] selectionArgs = { String.valueOf(localId) };
    MessageAttachmentModel$$OrmAccessor env = EldeNorOrm.messageAttachmentModelAccess();
    Cursor cursor = env.getCursor(mSdkContext.getUserId(), null, selection, selectionArgs, "_id DESC");
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            MessageAttachmentModel model = new MessageAttachmentModel();
            env.fromCursor(mSdkContext.getUserId(), model, cursor, false);
            try {
              decryptAttachmentFileName(model, key);
            } catch (Exception e) {
              Log.w(TAG, "Failed to decrypt message attachment file name", e);
            }
          } while (cursor.moveToNext());
        }

      } finally {
        // Closes the cursor even when reading throws.
        CursorUtils.safeClose(cursor);
      }
    }
  }


  /**
   * Writes the plain file name straight through the ORM, outside the message batch; a blank result
   * is not saved, so the attachment still matches the query next time.
   */
  private void decryptAttachmentFileName(MessageAttachmentModel message, SecretKey key)
  {
    // Unlike message content there is no fallback IV; a missing one throws and is caught by the
    // caller's loop.
    byte[] iv = Base64.decode(message.getFileNameIv(), Base64.NO_WRAP);
    String decrypted = CryptoSupport.decryptString(key, message.getFileNameContent(), iv);
    if (!StringUtils.isBlank(decrypted)) {
      MessageAttachmentModel update = new MessageAttachmentModel();
      update.setId(message.getId());
      update.setRef(message.getRef());
      update.setFileNamePlain(decrypted);
      EldeNorOrm.messageAttachmentModelAccess().update(mSdkContext.getUserId(), update, false);
    }
  }


  /**
   * Writes a partial model carrying only id, ref and the decrypting flag right away through the
   * ORM.
   */
  private void setDecrypting(MessageModel message)
  {
    MessageModel setDecrypting = new MessageModel();
    setDecrypting.setId(message.getId());
    setDecrypting.setRef(message.getRef());
    setDecrypting.setDecrypting(Boolean.TRUE);
    EldeNorOrm.messageModelAccess().update(mSdkContext.getUserId(), setDecrypting, false);
  }


  /**
   * Builds a partial model with only id, ref and status fields, so the batch update changes just
   * those columns. Null content marks decryption failed; otherwise it stores plaintext, clears the
   * encrypted flag and, when a key is given, stores the key's encoded bytes in Base64.
   */
  private MessageModel getDecryptResult(MessageModel message, String content, SecretKey key)
  {
    MessageModel update = new MessageModel();
    update.setId(message.getId());
    update.setRef(message.getRef());
    update.setDecrypting(Boolean.FALSE);
    if (content == null) {
      Log.w(TAG, "Decryption failed for message " + message.getId());
      update.setDecryptFailed(Boolean.TRUE);
    } else {
      update.setDecryptFailed(Boolean.FALSE);
      update.setEncrypted(Boolean.FALSE);
      update.setPlainContent(content);
      if (key != null) {
        update.setPlainCipher(Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
      }

      // Sender's user id, or null when the sender or its user is missing.
      String fromRef = (message.getFrom() == null || message.getFrom().getUser() == null) ? null : message.getFrom().getUser().getId();
      String userId = mSdkContext.getUserId();
      // A null sender id never equals the user id, so unknown senders also get the local id
      // lookup, which only logs when none is found.
      if (!userId.equals(fromRef)) {
        Long localId = EldeNorOrm.messageModelAccess().localId(userId, message);
        if (localId == null) {
          Log.w(TAG, "Local id not found for message");
        }
      }
    }
    return update;
  }
}

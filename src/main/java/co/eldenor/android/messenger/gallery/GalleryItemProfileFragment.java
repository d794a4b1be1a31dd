/*
 * Shows the details of one message attachment and lets the user open it full screen or send it on.
 * The id and the actions flag come from newInstance, are read back in onCreate, and are used by
 * onCreateView to bind views and start LoadAttachmentTask. That task queries the attachment view
 * for the active user, stores it in mAttachmentView and fills the labels in onPostExecute.
 * onResume then wires the click listeners; the full-screen handler reads the stored
 * mAttachmentView, so it does nothing until the load task has assigned it. The send handler, set
 * only when actions are enabled, puts the attachment id into AttachmentHelper and opens the
 * conversation list.
 */
package co.eldenor.android.messenger.gallery;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.attachment.AttachmentHelper;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.image.ui.FullImageActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.provider.attachment.AttachmentProvider;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.sdk.attachment.AttachmentIdSource;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.attachment.AttachmentSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.view.MessageAttachmentView;
import co.eldenor.android.sdk.model.view.MessageAttachmentView$$OrmAccessor;
import co.eldenor.android.sdk.operation.AttachmentOperations;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryItemProfileFragment extends BaseFragment {

  private static final String TAG = GalleryItemProfileFragment.class.getName();

  /**
   * Argument keys written by newInstance and read back in onCreate.
   */
  private static final String EXTRA_ATTACHMENT_ID = "extra_attachment_id";
  private static final String EXTRA_ENABLE_ACTIONS = "extra_enable_actions";

  @BindView(R.id.doc_thumb)
  ImageView mDocumentThumb;

  @BindView(R.id.doc_title_label)
  TextView mDocumentTitleLabel;

  @BindView(R.id.sender_field)
  TextView mSenderField;

  @BindView(R.id.sent_at_field)
  TextView mSentAtField;

  @BindView(R.id.doc_size_field)
  TextView mDocumentSizeField;

  @BindView(R.id.doc_type_field)
  TextView mDocumentTypeField;

  @BindView(R.id.send_doc_row)
  LinearLayout mSendDocumentRow;

  @BindView(R.id.send_doc_button)
  ImageButton mSendButton;

  @BindView(R.id.full_screen_button)
  ImageButton mFullScreenButton;

  /**
   * The value -1 means no id was supplied; doInBackground checks for it and stops early.
   */
  private long mAttachmentId = -1;
  private boolean mEnableActions;
  /**
   * Assigned by LoadAttachmentTask.doInBackground and read by viewFullScreen when a click arrives;
   * it stays null until the task has run.
   */
  private MessageAttachmentView mAttachmentView;

  /**
   * Built once and reused, so repeated resumes attach the same instance to both the thumbnail and
   * the full-screen button.
   */
  private View.OnClickListener mFullScreenListener;

  /**
   * The values go into the argument Bundle so they can be read again in onCreate when the
   * framework re-creates the fragment.
   */
  public static GalleryItemProfileFragment newInstance(long attachmentId, boolean enableActions) {
    Bundle args = new Bundle();

    args.putLong(EXTRA_ATTACHMENT_ID, attachmentId);
    args.putBoolean(EXTRA_ENABLE_ACTIONS, enableActions);

    GalleryItemProfileFragment fragment = new GalleryItemProfileFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    // Without arguments the id stays -1 and actions stay off, so the send row is hidden and the
    // load task returns null.
    if (null != args) {
      mAttachmentId = args.getLong(EXTRA_ATTACHMENT_ID, -1);
      mEnableActions = args.getBoolean(EXTRA_ENABLE_ACTIONS, false);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_gallery_item_profile, container, false);
    ButterKnife.bind(this, view);

    // show the send row only when actions are enabled
    mSendDocumentRow.setVisibility(mEnableActions ? View.VISIBLE : View.GONE);

    // Set default thumbnail
    mDocumentThumb.setImageResource(R.drawable.ic_action_android_att);

    // This catches only what is thrown while the task is being started, so one failure leaves the
    // default thumbnail and empty labels rather than breaking view creation.
    try {
      // populate fields
      populateProfileFields();
    } catch (Exception ex) {
      Log.w(TAG, "Exception thrown during profile fragment setup", ex);
    }

    return view;
  }

  @Override public void onResume() {
    super.onResume();

    // This runs on every resume, so the full screen listener is created only once and attached
    // to the current views each time.
    // The send listener is set again each time, replacing the previous one.
    setupListeners();
  }

  private void populateProfileFields() {
    new LoadAttachmentTask().execute();
  }

  /**
   * A missing view or a null size gives "Unknown"; otherwise the byte count is passed to
   * humanReadableByteCount for display.
   */
  private String getAttachmentSize(MessageAttachmentView attachmentView) {
    if (attachmentView == null || attachmentView.getFileSize() == null) {
      return "Unknown";
    }

    return StringUtils.humanReadableByteCount(attachmentView.getFileSize());
  }

  /**
   * A blank content type counts as an image here, the same as in getAttachmentThumb and
   * viewFullScreen. Any type that none of the checks recognise gives "Unknown". The view is not
   * null-checked because its only caller, onPostExecute, has already rejected null.
   */
  private String getAttachmentType(MessageAttachmentView attachmentView) {
    String contentType = attachmentView.getContentType();

    if (StringUtils.isBlank(contentType)) {
      return "Image";
    }

    if (AttachmentSupport.isImage(contentType)) {
      return "Image";
    }
    else if (AttachmentSupport.isTextPlain(contentType)) {
      return "Text Document";
    }
    else if (AttachmentSupport.isTextRtf(contentType)) {
      return "RTF Document";
    }
    else if (AttachmentSupport.isPdfDocument(contentType)) {
      return "PDF Document";
    }
    else if (AttachmentSupport.isWordDocument(contentType)) {
      return "MS Word Document";
    }
    else if (AttachmentSupport.isPowerPointDocument(contentType)) {
      return "MS PowerPoint";
    }
    else if (AttachmentSupport.isExcelDocument(contentType)) {
      return "MS Excel Document";
    }
    else {
      return "Unknown";
    }
  }

  /**
   * Images and blank types use the stored thumbnail, and known document types decode a bundled
   * icon. Unrecognised types return null, which is passed to setImageBitmap and replaces the
   * default icon set in onCreateView.
   */
  private Bitmap getAttachmentThumb(Context context, MessageAttachmentView messageAttachmentView) {
    String contentType = messageAttachmentView.getContentType();

    if (StringUtils.isBlank(contentType)) {
      return messageAttachmentView.getThumbnail();
    }

    if (AttachmentSupport.isImage(contentType)) {
      return messageAttachmentView.getThumbnail();
    }
    else if (AttachmentSupport.isTextPlain(contentType)) {
      return BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_icon_text_plain);
    }
    else if (AttachmentSupport.isTextRtf(contentType)) {
      return BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_icon_text_rtf);
    }
    else if (AttachmentSupport.isPdfDocument(contentType)) {
      return BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_icon_pdf);
    }
    else if (AttachmentSupport.isWordDocument(contentType)) {
      return BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_icon_word);
    }
    else if (AttachmentSupport.isPowerPointDocument(contentType)) {
      return BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_icon_powerpoint);
    }
    else if (AttachmentSupport.isExcelDocument(contentType)) {
      return BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_icon_excel);
    }
    else {
      return null;
    }
  }

  private void setupListeners() {
    // The views are not bound yet, so there is nothing to attach listeners to.
    if (mDocumentThumb == null) {
      return;
    }

    if (mFullScreenListener == null) {
      mFullScreenListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            viewFullScreen();
          }
          catch (Exception ex) {
            Log.e(TAG, "Failed to display image full screen", ex);
            showException(new RuntimeException("Unable to display full screen"));
          }
        }
      };
    }
    mDocumentThumb.setOnClickListener(mFullScreenListener);
    mFullScreenButton.setOnClickListener(mFullScreenListener);

    // With actions off, the send row is hidden in onCreateView and no send listener is attached.
    if (mEnableActions) {
      // send buttons
      mSendButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            // clear any previously attached files
            AttachmentHelper.clear();
            sendDocument();
          } catch (Exception ex) {
            Log.e(TAG, "Failed to send document", ex);
            showException(new RuntimeException("Failed to send document"));
          }
        }
      });
    }
  }

  /**
   * The attachment is handed over by id only, wrapped in an AttachmentIdSource for the active
   * user. The conversation list is opened through MainActivity when that is the host, and
   * otherwise through the fragment's own launchFragment.
   */
  private void sendDocument() {
    SdkContext sdkContext = MainApplication.getActiveUserContext();

    // add attachment id to attachment helper
    List<AttachmentSource> attachmentSourceList = new ArrayList<>();

    attachmentSourceList.add(new AttachmentIdSource(sdkContext, mAttachmentId));

    AttachmentHelper.setInternalAttachments(attachmentSourceList);

    // navigate to conversation list
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).launchFragment(new ConversationListFragment(), "Conversations");
    }
    else {
      launchFragment(new ConversationListFragment(), "Conversations");
    }
  }

  private void viewFullScreen() {
    // This returns while the load task has not finished, and also when the attachment is flagged
    // neither uploaded nor downloaded.
    if (mAttachmentView == null) {
      return;
    }

    String contentType = mAttachmentView.getContentType();

    boolean isUploaded = mAttachmentView.getUploaded();
    boolean isDownloaded = mAttachmentView.getDownloaded();

    if (!isDownloaded && !isUploaded) {
      return;
    }

    Intent intent;

    if (StringUtils.isBlank(contentType) || contentType.startsWith("image")) {
      intent = new Intent();
      intent.setClass(getActivity(), FullImageActivity.class);
      intent.putExtra("extra_message", mAttachmentView.getMessageId());
      intent.putExtra("extra_attachment", mAttachmentId);
    }
    else {
      if (!saveAttachmentDataToFile(getActivity(), mAttachmentId)) {
        Log.w(TAG, "Failed to save attachment data to file");
        return;
      }

      Uri attachmentUri =
          Uri.parse("content://co.eldenor.messenger.provider.attachment/" +
              mAttachmentId);

      intent = new Intent(Intent.ACTION_VIEW);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(attachmentUri, contentType);
    }

    // When no installed app handles the type, the failure is only logged and the user sees no
    // message.
    try {
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      Log.e(TAG, "Activity not found for intent", ex);
    }
  }

  /**
   * The attachment model is fetched for the active user, its content is loaded, and the content is
   * then decrypted and stored through AttachmentProvider.createEntry. The steps must run in that
   * order because decryption works on the loaded content. The result is false when the model is
   * missing or loading fails; otherwise it is whatever createEntry returns.
   */
  private boolean saveAttachmentDataToFile(Context context, long attachmentId) {
    SdkContext sdkContext = MainApplication.getActiveUserContext();

    MessageAttachmentModel messageAttachmentModel =
        EldeNorOrm.messageAttachmentModelAccess().get(sdkContext.getUserId(), attachmentId);

    if (messageAttachmentModel == null) {
      Log.w(TAG, "Attachment not found");
      return false;
    }

    if (!AttachmentOperations.loadContent(messageAttachmentModel)) {
      Log.w(TAG, "Failed to load attachment content");
      return false;
    }

    byte[] data = AttachmentOperations.decryptContent(sdkContext, messageAttachmentModel);

    return AttachmentProvider.createEntry(context, messageAttachmentModel, data);
  }

  /**
   * Loads the attachment in doInBackground and fills the labels in onPostExecute; its private
   * constructor means only this fragment creates it.
   */
  public class LoadAttachmentTask extends StandardAsyncTask<Void, Void, MessageAttachmentView> {
    private LoadAttachmentTask() {
    }

    @Override public MessageAttachmentView doInBackground(Void... voids) {
      SdkContext sdkContext = MainApplication.getActiveUserContext();

      if (sdkContext == null) {
        Log.w(TAG, "Active user context is null");
        return null;
      }

      if (mAttachmentId == -1) {
        Log.w(TAG, "GalleryItemProfileFragment.loadAttachmentTask called with null attachmentId");
        return null;
      }

      // query for attachment
      MessageAttachmentView$$OrmAccessor messageAttachmentViewAccessor =
          EldeNorOrm.messageAttachmentViewAccess();

      Cursor cursor = messageAttachmentViewAccessor.getCursorById(sdkContext.getUserId(), mAttachmentId);

      try {
        // An empty view is assigned before the query, so when no row matches, that empty object is
        // stored and returned rather than null.
        mAttachmentView = new MessageAttachmentView();

        if (cursor != null && cursor.moveToFirst()) {
          mAttachmentView = messageAttachmentViewAccessor.fromCursor(sdkContext.getUserId(), mAttachmentView, cursor, true);
        }
      }
      finally {
        // Closed in finally so the cursor is released even when fromCursor throws.
        CursorUtils.safeClose(cursor);
      }

      // This path is taken only when fromCursor itself returns null.
      if (mAttachmentView == null) {
        Log.w(TAG, "Attachment is null for attachmentId " + mAttachmentId);
        return null;
      }

      return mAttachmentView;
    }

    @Override public void onPostExecute(MessageAttachmentView messageAttachmentView) {
      if (messageAttachmentView == null) {
        return;
      }

      // The fragment may have lost its views or its activity by the time the load finishes; in
      // either case the update is skipped.
      if (mDocumentTitleLabel == null) {
        return;
      }

      FragmentActivity activity = getActivity();

      if (activity == null) {
        return;
      }

      // The plain file name is preferred, and getFileName is used when it is blank.
      String fileName = messageAttachmentView.getFileNamePlain();

      if (StringUtils.isBlank(fileName)) {
        fileName = messageAttachmentView.getFileName();
      }

      mDocumentTitleLabel.setText(fileName);

      mDocumentThumb.setImageBitmap(getAttachmentThumb(activity, messageAttachmentView));
      mSenderField.setText(messageAttachmentView.getFromDisplayName());
      mSentAtField.setText(StringUtils.formatDateLong(messageAttachmentView.getSentAt()));
      mDocumentSizeField.setText(getAttachmentSize(messageAttachmentView));
      mDocumentTypeField.setText(getAttachmentType(messageAttachmentView));
    }
  }
}

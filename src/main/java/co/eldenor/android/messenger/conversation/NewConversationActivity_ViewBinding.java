/*
 * Binds the new-conversation screen's six views to fields of a NewConversationActivity and clears
 * them again. Each view is found by id in the source view through Butter Knife's required lookups,
 * which raise an error naming the field when a view is missing or has the wrong type. unbind is
 * meant to be called once; a second call throws.
 */
package co.eldenor.android.messenger.conversation;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.common.component.MessageComposeComponent;
import co.eldenor.android.messenger.contact.chip.ChipHolder;
import co.eldenor.messenger.R;

public class NewConversationActivity_ViewBinding implements Unbinder {
  private NewConversationActivity target;

  public NewConversationActivity_ViewBinding(NewConversationActivity target) {
    // The activity form uses the window's decor view as the source, so the content view must
    // already be set, as onCreate does before calling ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  public NewConversationActivity_ViewBinding(NewConversationActivity target, View source) {
    this.target = target;

    target.mChipHolder = Utils.findRequiredViewAsType(source, R.id.chip_holder_contact_select, "field 'mChipHolder'", ChipHolder.class);
    target.mConversationSubject = Utils.findRequiredViewAsType(source, R.id.conversation_subject_et, "field 'mConversationSubject'", EditText.class);
    target.mContactList = Utils.findRequiredViewAsType(source, R.id.contact_list, "field 'mContactList'", ListView.class);
    target.mExistingConversationHeaderTv = Utils.findRequiredViewAsType(source, R.id.existing_convo_header_tv, "field 'mExistingConversationHeaderTv'", TextView.class);
    target.mExistingConversationsRV = Utils.findRequiredViewAsType(source, R.id.existing_conversations_rv, "field 'mExistingConversationsRV'", RecyclerView.class);
    target.mMessageComposer = Utils.findRequiredViewAsType(source, R.id.message_compose_component, "field 'mMessageComposer'", MessageComposeComponent.class);
  }

  @Override
  public void unbind() {
    // target is nulled before the fields are cleared, so only the first call does any work. No
    // listeners were set, so there is nothing else to detach.
    NewConversationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChipHolder = null;
    target.mConversationSubject = null;
    target.mContactList = null;
    target.mExistingConversationHeaderTv = null;
    target.mExistingConversationsRV = null;
    target.mMessageComposer = null;
  }
}

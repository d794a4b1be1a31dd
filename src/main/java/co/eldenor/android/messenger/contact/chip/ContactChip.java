/*
 * One chip view: an avatar area with a tinted background and initials, plus the contact name, over
 * a shared chip background drawable. The initials follow the name unless custom initials are set.
 * ChipHolder reads them back through getInitials after setting the name, so the name must be set
 * first. Both color setters tint only when the drawable is a GradientDrawable.
 */
package co.eldenor.android.messenger.contact.chip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class ContactChip extends LinearLayout {
    @BindView(R.id.iv_avatarBackground) ImageView mAvatarBackground;
    @BindView(R.id.tv_contactInitials) TextView mContactInitials;
    @BindView(R.id.tv_contactName) TextView mContactName;
    @BindView(R.id.rl_contactAvatarView) RelativeLayout mAvatarView;
    @BindView(R.id.iv_contactImage) ImageView mContactImage;

    private String mCustomInitials;

    public ContactChip(Context context) {
        super(context);
        init();
    }

    public ContactChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.custom_contact_chip, this);
        ButterKnife.bind(this);
        // Set here so setChipBackgroundColor has a drawable to tint.
        setBackground(CompatUtils.getDrawable(R.drawable.shape_contact_chip_bg));
    }

    public RelativeLayout getAvatarView() {
        return mAvatarView;
    }

    public String getInitials() {
        // Returns the displayed text, which updateContactInitials keeps in step with the name or
        // custom initials.
        return mContactInitials.getText().toString();
    }

    public void setChipBackgroundColor(int colorId) {
        Drawable background = getBackground();
        if (background != null && background instanceof GradientDrawable) {
            // mutate gives this chip its own drawable state, so the color change does not spread
            // to other views loaded from the same resource.
            GradientDrawable colorDrawable = (GradientDrawable) background.mutate();
            colorDrawable.setColor(CompatUtils.getColor(colorId));
        }
    }

    public void setAvatarBackgroundColor(int colorId) {
        Drawable background = mAvatarBackground.getDrawable();
        if (background != null && background instanceof GradientDrawable) {
            GradientDrawable colorDrawable = (GradientDrawable) background.mutate();
            colorDrawable.setColor(CompatUtils.getColor(colorId));
        }
    }

    public void setContactName(String contactName) {
        mContactName.setText(contactName);
        updateContactInitials();
    }

    public void setCustomInitials(String initials) {
        // Null and strings of up to two characters are accepted; three or more throw.
        if (initials != null && initials.length() > 2) {
            throw new IllegalArgumentException(
                    "Custom initials cannot be longer than two characters"
            );
        }
        // An empty string counts as no custom initials, so the name-derived ones return.
        mCustomInitials =  "".equals(initials) ? null : initials;
        updateContactInitials();
    }

    private void updateContactInitials() {
        // Custom initials take precedence over those derived from the name.
        if (mCustomInitials !=  null) {
            mContactInitials.setText(mCustomInitials);
            return;
        }

        String contactName = mContactName.getText().toString();
        // The limit argument of 2 matches the two-character cap on custom initials.
        mContactInitials.setText(StringUtils.toInitials(contactName, 2));
    }
}

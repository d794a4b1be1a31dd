/*
 * Fills a reusable avatar view (initials text, image, type icons and status dot) for one user,
 * finding its children by fixed ids. There are two binding modes. The simple mode shows the
 * nickname text or a default profile image, with an optional status. The extended mode chooses a
 * mine, group, multi-member or single-user look. After binding, it asks AvatarWorker to load the
 * user's picture into the image view unless the shared avatar cache marks that user as missing.
 * Static helpers turn status strings into display text and into indicator colours, where -1 means
 * no indicator.
 */
package co.eldenor.android.messenger.avatar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.eldenor.android.messenger.image.worker.AvatarWorker;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiUser.Status;
import co.eldenor.android.messenger.R;

public final class AvatarBinder {

    /**
     * Built with the application-wide avatar cache, the same cache that is checked before each
     * load.
     */
    private final AvatarWorker mAvatarWorker;

    public AvatarBinder() {
        this(EldeNorOrm.context());
    }

    public AvatarBinder(Context context) {
        mAvatarWorker = new AvatarWorker(context, MainApplication.getAvatarCache());
    }

    /**
     * A blank status gives null, STATUS_CUSTOM gives the user's own message, and any other status
     * is returned capitalized. Unlike getStatusColor, the status is not trimmed or lowercased
     * before the custom check.
     */
    public static String getStatusText(String status, String statusMessage) {
        if (StringUtils.isBlank(status)) {
            return null;
        }
        if (Status.STATUS_CUSTOM.toString().equals(status)) {
            return statusMessage;
        }
        return StringUtils.capitalize(status);
    }

    /**
     * The input is lowercased and trimmed first, so " AWAY " is compared as "away". Offline,
     * custom and unknown values all fall through to -1, which setAvatarStatus treats as "hide the
     * dot".
     */
    public static int getStatusColor(String status) {
        if (StringUtils.isBlank(status)) {
            return -1;
        }
        status = status.toLowerCase().trim();
        if (Status.STATUS_AVAILABLE.toString().equals(status)) {
            return CompatUtils.getColor(R.color.at_status_available);
        } else if (Status.STATUS_AWAY.toString().equals(status)) {
            return CompatUtils.getColor(R.color.at_status_away);
        } else if (Status.STATUS_UNAVAILABLE.toString().equals(status)) {
            return CompatUtils.getColor(R.color.at_status_unavailable);
        } else if (Status.STATUS_INVISIBLE.toString().equals(status)) {
            return CompatUtils.getColor(R.color.at_status_invisible);
        }
        return -1;
    }

    /**
     * statusViewEnabled is false here, so the status container keeps whatever visibility it
     * already had.
     */
    public void bindAvatarViews(View view, long userId, String nickname) {
        doBindAvatarViews(view, userId, nickname, null, false);
        loadIfMissing(view, userId);
    }

    public void bindAvatarViews(View view, long userId, String nickname, String status) {
        doBindAvatarViews(view, userId, nickname, status, true);
        loadIfMissing(view, userId);
    }

    public void bindAvatarViews(View view, long userId, String nickname, String status,
                                long groupCount, boolean isMine, boolean isGroup) {
        doBindAvatarViews(view, userId, nickname, status, groupCount, isMine, isGroup);
        // The picture is loaded only in the single-user case that doBindAvatarViews shows as text
        // or image. Unlike loadIfMissing, this does not skip a userId of -1.
        if (groupCount <= 2 && !isGroup && !isMine
                && !MainApplication.getAvatarCache().isMissingAvatar(userId)) {
            ImageView avatarView = view.findViewById(R.id.avatar_view_image);
            mAvatarWorker.load(userId, avatarView, null, view, null);
        }
    }

    private void loadIfMissing(View view, long userId) {
        // -1 is used as "no user", and no load is started for it.
        if (userId == -1) return;
        if (!MainApplication.getAvatarCache().isMissingAvatar(userId)) {
            ImageView avatarView = view.findViewById(R.id.avatar_view_image);
            mAvatarWorker.load(userId, avatarView, null, view, null);
        }
    }

    private void doBindAvatarViews(View view, long userId, String nickname, String status, boolean statusViewEnabled) {
        TextView text = view.findViewById(R.id.avatar_view_text);
        ImageView avatar = view.findViewById(R.id.avatar_view_image);
        // The user id is stored on the image view under at_tag_user_id, which replaces the
        // previous id when a recycled view is rebound.
        avatar.setTag(R.id.at_tag_user_id, userId);

        // A non-blank nickname hides the image and shows the text. Otherwise the default profile
        // drawable is shown until the worker's load replaces it.
        if (!StringUtils.isBlank(nickname)) {
            avatar.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(nickname);
        } else {
            avatar.setImageDrawable(CompatUtils.getDrawable(R.drawable.ic_nav_profile));
            avatar.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        }

        if (statusViewEnabled) {
            RelativeLayout statusContainer = view.findViewById(R.id.avatar_status_layout);
            // Offline is compared exactly, so only that exact string is hidden here. Any other
            // non-blank value goes to setAvatarStatus, which also hides the dot when
            // getStatusColor returns -1.
            if (!StringUtils.isBlank(status)
                    && !Status.STATUS_OFFLINE.toString().equals(status)) {
                setAvatarStatus(statusContainer, status);
            } else {
                statusContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The branches are checked in order: mine, then group, then more than two members, then
     * nickname, then default. Only the first branch that matches decides the look. The mine and
     * group branches leave the text and image visibility as they were.
     */
    private void doBindAvatarViews(View view, long userId, String nickname, String status,
                                   long groupCount, boolean isMine, boolean isGroup) {
        RelativeLayout initialContainer = view.findViewById(R.id.avatar_view_initial_container);
        TextView text = view.findViewById(R.id.avatar_view_text);
        ImageView image = view.findViewById(R.id.avatar_view_image);

        RelativeLayout typeContainer = view.findViewById(R.id.avatar_type_container);
        ImageView mineIcon = view.findViewById(R.id.avatar_type_icon_mine);
        ImageView groupIcon = view.findViewById(R.id.avatar_type_icon_group);

        RelativeLayout statusContainer = view.findViewById(R.id.avatar_status_layout);

        image.setTag(R.id.at_tag_user_id, userId);

        if (isMine) {
            initialContainer.setVisibility(View.GONE);
            typeContainer.setVisibility(View.VISIBLE);
            mineIcon.setVisibility(View.VISIBLE);
            groupIcon.setVisibility(View.GONE);
        } else if (isGroup) {
            initialContainer.setVisibility(View.GONE);
            typeContainer.setVisibility(View.VISIBLE);
            mineIcon.setVisibility(View.GONE);
            groupIcon.setVisibility(View.VISIBLE);
        } else if (groupCount > 2) {
            initialContainer.setVisibility(View.VISIBLE);
            typeContainer.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(CompatUtils.getDrawable(R.drawable.ic_main_menu_groups));
        } else if (!StringUtils.isBlank(nickname)) {
            initialContainer.setVisibility(View.VISIBLE);
            typeContainer.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(nickname);
        } else {
            initialContainer.setVisibility(View.VISIBLE);
            typeContainer.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        }

        // The status always goes through setAvatarStatus, so blank and offline values are hidden
        // by the -1 colour rather than by an explicit check.
        setAvatarStatus(statusContainer, status);
    }

    /**
     * The cast below requires the avatar_status_indicator image to hold a GradientDrawable; any
     * other drawable type throws ClassCastException.
     */
    private void setAvatarStatus(RelativeLayout statusContainer, String status) {
        int color = getStatusColor(status);
        if (color == -1) {
            statusContainer.setVisibility(View.GONE);
        } else {
            statusContainer.setVisibility(View.VISIBLE);

            //initialize indicator view
            ImageView mStatusIndicator = statusContainer.findViewById(R.id.avatar_status_indicator);
            mStatusIndicator.setVisibility(View.VISIBLE);

            //set color of the indicator
            GradientDrawable indicatorDrawable = (GradientDrawable) mStatusIndicator.getDrawable();
            indicatorDrawable.setColor(color);
        }
    }
}

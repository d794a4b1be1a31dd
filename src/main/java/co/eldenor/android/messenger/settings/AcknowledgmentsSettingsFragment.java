/*
 * Fills a static acknowledgments screen with tappable library links. onCreateView inflates the
 * layout, binds the four TextViews and hands each one to setLink with the library's name and
 * project address.
 */
package co.eldenor.android.messenger.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.messenger.R;

/**
 * Lists the open-source libraries the app uses, each with a link to its project page.
 */
public class AcknowledgmentsSettingsFragment extends BaseFragment {

    @BindView(R.id.text_butterknife_link) TextView mButterKnife;
    @BindView(R.id.text_otto_link) TextView mOtto;
    @BindView(R.id.text_shortcutbadger_link) TextView mShortcutBadger;
    @BindView(R.id.text_sqlcipher_link) TextView mSqlCipher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_acknowledgments, container, false);
        // Binding must come before the setLink calls, since the annotated fields stay unset until
        // then.
        ButterKnife.bind(this, view);

        setLink(mButterKnife, "Butter Knife", "https://github.com/JakeWharton/butterknife");
        setLink(mOtto, "Otto", "https://github.com/square/otto");
        setLink(mShortcutBadger, "ShortcutBadger", "https://github.com/leolin310148/ShortcutBadger");
        setLink(mSqlCipher, "SQLCipher", "https://github.com/sqlcipher/android-database-sqlcipher");
        return view;
    }

    /**
     * Tapping the text opens the link in a browser.
     */
    private void setLink(TextView textView, String name, String url) {
        // The name becomes the text of an HTML anchor whose href is the address. Both strings are
        // constants passed in above, so nothing here is escaped.
        textView.setText(Html.fromHtml("<a href=\"" + url + "\">" + name + "</a>"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

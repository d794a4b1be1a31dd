/*
 * Lets a screen be asked to show a result fragment under a given title.
 */
package co.eldenor.android.messenger.tags;

import co.eldenor.android.messenger.common.fragment.BaseFragment;

public interface ResultFragment {
    void launchResultFragment(BaseFragment resultFragment, String title);
}

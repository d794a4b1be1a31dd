/*
 * Declares the callbacks a conference component gets as its host activity moves through its
 * lifecycle. Pause, resume, post-resume, destroy and stop also receive the host activity; create
 * and back press get no arguments.
 */
package co.eldenor.android.messenger.call.activities;

import android.content.Intent;

import co.eldenor.android.messenger.common.activity.BaseActivity;

public interface ConferenceLifecycleActivity {
    void onHostCreate();

    void onHostPause(BaseActivity baseActivity);

    void onHostResume(BaseActivity baseActivity);

    void onHostPostResume(BaseActivity baseActivity);

    void onHostDestroy(BaseActivity baseActivity);

    void onHostStop(BaseActivity baseActivity);

    void onHostNewIntent(Intent intent);

    void onHostBackPressed();
}

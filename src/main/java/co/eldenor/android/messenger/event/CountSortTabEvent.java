/*
 * Wraps a map from integer keys to sort tab details; the getter returns the same map reference the
 * constructor received.
 */
package co.eldenor.android.messenger.event;

import co.eldenor.android.messenger.models.SortTabDetails;

import java.util.Map;

public class CountSortTabEvent extends BaseEvent {

    private Map<Integer, SortTabDetails> mSortTabDetailsMap;

    public CountSortTabEvent(Map<Integer, SortTabDetails> sortTabDetailsMap) {
        mSortTabDetailsMap = sortTabDetailsMap;
    }

    public Map<Integer, SortTabDetails> getSortTabDetailsMap() {
        return mSortTabDetailsMap;
    }

}

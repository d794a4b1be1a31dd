package co.eldenor.android.messenger.common.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface that provides fragments with simple management and persistence of fragment state.
 */
public interface FragmentStateManager {

	/**
	 * Return the fragment state saved with the given key.
	 *
	 * @param key the key for the state.
	 * @return the state.
	 */
	@Nullable Bundle loadFragmentState(@NonNull String key);

	/**
	 * Save the given fragment state with the given key.
	 *
	 * @param key                 the key to associate with the given state.
	 * @param stateToSave         the state to save.
	 */
	void saveFragmentState(@NonNull String key, @Nullable Bundle stateToSave);

}

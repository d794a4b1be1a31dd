package co.eldenor.android.messenger.utils;

import android.util.Log;
import android.view.View;

import co.eldenor.messenger.R;

import java.lang.reflect.Field;

public final class ViewUtils {

    private static final String TAG = ViewUtils.class.getName();

    private ViewUtils() {}

    public static View getViewField(View rootView, String fieldName) {
        try {
            Field field = R.id.class.getField(fieldName);
            int value = field.getInt(0);
            return rootView.findViewById(value);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Failed to find layout field "+ fieldName, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Failed to access layout field " + fieldName, e);
        }

        throw new RuntimeException("Failed to find view field " + fieldName);
    }

}

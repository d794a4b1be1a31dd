/*
 * On devices at API level 22 (LOLLIPOP_MR1) or lower, apply() builds stub implementations of three
 * Jackson annotation interfaces, JsonSerialize, JsonInclude and JsonProperty, using the private
 * load methods. Each stub is built on its own, and a failure is logged as a warning and recorded
 * to Firebase Crashlytics rather than thrown. apply() then reads all three objects in a hashCode
 * check and logs a verbose message only when every one was created. The class cannot be
 * instantiated, so apply() is its only entry point.
 */
package co.eldenor.android.sdk.fixes;

import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.Converter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.annotation.Annotation;

/**
 * Contains java reflection fixes for Jackson FasterXML module
 * when it is used with LollipopMR1 and earlier releases of
 * Android.
 */
public final class ReflectionFixes {

    private static final String TAG = ReflectionFixes.class.getName();

    private ReflectionFixes() {
        // prevent object creation
    }

    public static void apply() {

        // Returns at once above LOLLIPOP_MR1, so newer devices do no work and log nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        JsonSerialize jsonSerialize = null;
        JsonInclude jsonInclude = null;
        JsonProperty jsonProperty = null;

        // Each loader has its own try, so one failure does not skip the others; a failed load
        // leaves its variable null and is reported, never rethrown.
        try {
            jsonSerialize = loadJsonSerialize();
        } catch (Exception e) {
            Log.w(TAG, "Failed to apply JsonSerialize reflection fixes", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            jsonInclude = loadJsonInclude();
        } catch (Exception e) {
            Log.w(TAG, "Failed to apply JsonInclude reflection fixes", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            jsonProperty = loadJsonProperty();
        } catch (Exception e) {
            Log.w(TAG, "Failed to apply JsonProperty reflection fixes", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Any null skips the verbose log. The sum is computed in int arithmetic, where overflow
        // wraps, and is then widened for the comparison with -1L; the JsonProperty stub always
        // adds 0.
        if (jsonSerialize == null || jsonInclude == null || jsonProperty == null ||
            (jsonSerialize.hashCode() + jsonProperty.hashCode() + jsonInclude.hashCode() == -1L)) {
            // keeps the loaded objects referenced
            return;
        }

        Log.v(TAG, "Done applying reflection object fixes");
    }

    private static JsonSerialize loadJsonSerialize() {
        // Creating this anonymous class makes the runtime load the JsonSerialize interface; every
        // element, annotationType included, returns null.
        return new JsonSerialize() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return null;
            }

            @Override
            public Class<? extends JsonSerializer> using() {
                return null;
            }

            @Override
            public Class<? extends JsonSerializer> contentUsing() {
                return null;
            }

            @Override
            public Class<? extends JsonSerializer> keyUsing() {
                return null;
            }

            @Override
            public Class<? extends JsonSerializer> nullsUsing() {
                return null;
            }

            @Override
            public Class<?> as() {
                return null;
            }

            @Override
            public Class<?> keyAs() {
                return null;
            }

            @Override
            public Class<?> contentAs() {
                return null;
            }

            @Override
            public Class<? extends Converter> converter() {
                return null;
            }

            @Override
            public Class<? extends Converter> contentConverter() {
                return null;
            }

            @Override
            public Inclusion include() {
                return null;
            }

            @Override
            public Typing typing() {
                return null;
            }
        };
    }

    private static JsonInclude loadJsonInclude() {
        // Unlike the other stubs, this one returns concrete values: ALWAYS for value and content,
        // and Void.class for both filters; annotationType still returns null.
        return new JsonInclude() {
            @Override
            public Include value() {
                return Include.ALWAYS;
            }

            @Override
            public Include content() {
                return Include.ALWAYS;
            }

            @Override
            public Class<?> valueFilter() {
                return Void.class;
            }

            @Override
            public Class<?> contentFilter() {
                return Void.class;
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                return null;
            }

        };
    }

    private static JsonProperty loadJsonProperty() {
        // equals always returns false and hashCode returns 0, so this object adds nothing to
        // apply()'s hashCode sum; the other elements return null, false or 0.
        return new JsonProperty() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return null;
            }

            @Override
            public String value() {
                return null;
            }

            @Override
            public String defaultValue() {
                return null;
            }

            @Override
            public String namespace() {
                return null;
            }

            @Override
            public boolean required() {
                return false;
            }

            @Override
            public int index() {
                return 0;
            }

            @Override
            public Access access() {
                return null;
            }

            @Override
            public boolean equals(Object o) {
                return false;
            }

            @Override
            public int hashCode() {
                return 0;
            }

            @Override
            public String toString() {
                return null;
            }
        };
    }
}

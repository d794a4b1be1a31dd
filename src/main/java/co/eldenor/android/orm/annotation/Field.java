/*
 * Runtime-retained annotation for fields; value has no default and must always be given, while the
 * rest default to empty arrays, UNKNOWN type, blank strings, saveLocal true, and unique and
 * localOnly false.
 */
package co.eldenor.android.orm.annotation;

import co.eldenor.android.orm.ProjectionKind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface Field {
	String value();
	Scope[] scopes() default {};
	FieldType type() default FieldType.UNKNOWN;
	String foreignKey() default "";
	String columnDefault() default "";
    ProjectionKind[] projections() default {};
	boolean unique() default false;
	boolean saveLocal() default true;
	boolean localOnly() default false;
}

/*
 * Runtime-retained type annotation describing one index by name, column list and where string,
 * each defaulting to empty.
 */
package co.eldenor.android.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {
    String name() default "";
    String[] columns() default {};
    String where() default "";
}

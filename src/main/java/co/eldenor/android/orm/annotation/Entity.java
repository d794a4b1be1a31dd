/*
 * Runtime-retained annotation for types holding entity settings; every element has a default, so a
 * bare @Entity gets scope SERVER, sort "_id ASC" and enabled true.
 */
package co.eldenor.android.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
	String value() default "";
	Scope scope() default Scope.SERVER;
	String sort() default "_id ASC";
	String[] nested() default {};
	boolean enabled() default true;
	Class<?> inheritsFrom() default Object.class;
	Class<?> parentClass() default Object.class;
	Class<?> daoParent() default Object.class;
}

/*
 * Non-instantiable holder that exposes one fixed suffix string through a single static getter.
 */
package co.eldenor.android.orm.util;

public final class OrmClassUtil {
	private static final String ORM_CLASS_SUFFIX = "$$OrmAccessor";

	/**
	 * Non-instantiable class.
	 */
	private OrmClassUtil() {
	}

	public static String getOrmClassSuffix() {
		return ORM_CLASS_SUFFIX;
	}
}

/*
 * Column kinds a Field annotation can declare; UNKNOWN is its default.
 */
package co.eldenor.android.orm.annotation;

public enum FieldType {
	PRIMARY_KEY_AUTOINCREMENT,
	PRIMARY_KEY,
	FOREIGN_KEY,
	INTEGER,
	BOOLEAN,
	STRING,
	DATE,
	BITMAP,
	BYTE_ARRAY,
	UNKNOWN
}

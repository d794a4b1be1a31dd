/*
 * Scope values used by Entity, which defaults to SERVER, and by Field scopes.
 */
package co.eldenor.android.orm.annotation;

public enum Scope {
	SERVER,
	LOCAL,
	VIEW,
	ANY
}

/*
 * Declares one lookup of an ApiEnvironment by API, operating system, architecture and environment.
 */
package co.eldenor.client.api;

public interface EnvironmentOperations {

	ApiEnvironment getEnvironment(String api, String operatingSystem, String arch, String environment);
}

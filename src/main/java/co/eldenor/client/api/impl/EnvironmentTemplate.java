/*
 * Fetches the environment configuration for a platform and application. It sends four identifying
 * values as query parameters to the config endpoint and returns the unwrapped ApiEnvironment.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiEnvironment;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.EnvironmentOperations;
import co.eldenor.client.api.Protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the EnvironmentOperations interface.
 */
class EnvironmentTemplate extends AbstractEldeNorOperations implements EnvironmentOperations {

    /**
     * The eldenor client.
     */
    private final EldeNorApi eldenorApi;

    /**
     * Parameterized constructor.
     *
     * @param eldenorApi The EldeNor Api.
     */
    public EnvironmentTemplate(EldeNorApi eldenorApi) {
        // The authorization flag is fixed to true rather than passed in, so EldeNorTemplate builds
        // this the same way with or without an access token.
        super(true);

        this.eldenorApi = eldenorApi;
    }

    @Override
    public ApiEnvironment getEnvironment(String platformName, String platformVersion,
                                         String applicationPackage, String applicationVersion) {

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("platform_name", platformName);
        queryParams.put("platform_version", platformVersion);
        queryParams.put("app_package", applicationPackage);
        queryParams.put("app_version", applicationVersion);

        // An empty suffix makes the URI builder use the base alone, so the request goes to config
        // followed by the four parameters.
        return eldenorApi.get("config",
                                "",
                                Protocol.EnvironmentResponse.class,
                                toMultiValueMap(queryParams)).getData();
    }
}

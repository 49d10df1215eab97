/*
 * Decides whether a token is valid, either by a local check when a bypass switch is on or by one
 * HTTP request to a fixed endpoint that carries the token as the Authorization header. A token is
 * valid only when the call succeeds and the JSON body holds code 200 and a data field that reads
 * as true. HTTP, IO and parsing failures inside the call all yield false.
 */
package com.lanverio.driver.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token validation client.
 * Calls remote auth endpoint and checks response body `data` for boolean validity.
 */
public class RemoteAuthService {

    private static final Logger logger = LoggerFactory.getLogger(RemoteAuthService.class);

    private static final String AUTH_URL = "https://auth.example/api/auth/user/validate";

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;

    public RemoteAuthService() {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * The system property wins over the environment variable whenever it is set, even to a value
     * other than true: property "false" with environment "true" gives false. Matching ignores
     * case, so "TRUE" also turns bypass on.
     */
    static boolean isAuthBypassEnabled() {
        String property = System.getProperty("driver.auth.bypass");
        String env = property != null ? property : System.getenv("DRIVER_AUTH_BYPASS");
        return "true".equalsIgnoreCase(env);
    }

    /**
     * Validates token by sending it as the `Authorization` header payload.
     */
    public boolean validate(String token) {
        // Under bypass no request is made, and any non-null token with at least one non-whitespace
        // character passes.
        if (isAuthBypassEnabled()) {
            return token != null && !token.isBlank();
        }
        Request request = new Request.Builder()
                .url(AUTH_URL)
                .header("Authorization", token)
                .build();

        // try-with-resources closes the response on every return path, including the early return
        // for a non-2xx status.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.warn("Token validation failed with HTTP status: {}", response.code());
                return false;
            }

            String body = response.body().string();
            JsonNode json = objectMapper.readTree(body);

            boolean isValid = false;
            // Both checks must pass: a body such as {"code":200,"data":true} is valid, while a
            // missing code, a code of 401 or a missing data field leaves isValid false.
            if (json.has("code") && json.get("code").asInt() == 200) {
                if (json.has("data")) {
                    isValid = json.get("data").asBoolean();
                }
            }
            if (isValid) {
                logger.debug("Token validated successfully");
            } else {
                logger.warn("Token validation returned invalid");
            }
            return isValid;

        } catch (IOException e) {
            logger.error("Token validation failed due to IO error", e);
            return false;
        } catch (Exception e) {
            logger.error("Token validation failed due to unexpected error", e);
            return false;
        }
    }

}

/*
 * Wraps the relay's lease and device endpoints as blocking JSON calls and reduces every failure to
 * one exception type that carries a code and an HTTP status. configured() picks the base address
 * and the timeouts. Each endpoint method builds a request from path segments and hands it to
 * call(), which runs the request, parses the body, and then either returns the JSON object or
 * throws RelayException. Callers detect an expired lease by status 404. withCallTimeout derives a
 * client with a shorter overall limit and the same base URL.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.uitils.PropertiesUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the timelapse relay, which takes a device's camera stream while a lease on that
 * device is held.
 *
 * <p>Wire format (JSON; times are epoch milliseconds; errors are {@code {"error":"CODE"}}):
 * <ul>
 *   <li>{@code POST /leases {"deviceId"}} → {@code {leaseId, deviceId, createdAt, expiresAt, ttlSec, viewerUrl}}</li>
 *   <li>{@code POST /leases/{leaseId}/renew} → the lease with a new {@code expiresAt}; 404 once it expired</li>
 *   <li>{@code DELETE /leases/{leaseId}[?jobId=J]} → {@code {leaseId, deviceId, released, job?}}; with a
 *       job id the relay finalises that timelapse job and returns its info</li>
 *   <li>{@code GET /devices/{deviceId}} → {@code {deviceId, active, leases, expiresAt, frames, bytes,
 *       lastFrameAt, viewerUrl}}</li>
 * </ul>
 * The address is read from system property {@code driver.timelapse.relay.url}, then environment
 * variable {@code DRIVER_TIMELAPSE_RELAY_URL}, else {@value #DEFAULT_URL}.
 */
@Slf4j
public class TimelapseRelayClient {

    static final String DEFAULT_URL = "http://127.0.0.1:8091";
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * A relay error code is passed on only when it looks like an upper-case identifier of at most
     * 81 characters; anything else becomes the generic code.
     */
    private static final String CODE_PATTERN = "[A-Z][A-Z0-9_]{0,80}";

    private final HttpUrl baseUrl;
    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper = new ObjectMapper();

    TimelapseRelayClient(HttpUrl baseUrl, OkHttpClient httpClient) {
        this.baseUrl = baseUrl;
        this.httpClient = httpClient;
    }

    /**
     * Builds the client from the configured relay address. An address that is not an http(s) URL
     * is logged and replaced by the default.
     */
    public static TimelapseRelayClient configured() {
        String configured = PropertiesUtils.getSetting("DRIVER_TIMELAPSE_RELAY_URL");
        // HttpUrl.parse returns null for text that is not an http or https URL, which sends that
        // text down the default branch.
        HttpUrl url = configured == null || configured.isBlank() ? null : HttpUrl.parse(configured.trim());
        if (url == null) {
            if (configured != null && !configured.isBlank()) {
                log.warn("Invalid timelapse relay URL '{}', using {}", configured, DEFAULT_URL);
            }
            url = HttpUrl.get(DEFAULT_URL);
        }
        log.info("Timelapse relay: {}", url);
        // Connecting must succeed within 3 s, each read may wait at most 5 s, and the whole call
        // gives up after 10 s.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build();
        return new TimelapseRelayClient(url, httpClient);
    }

    /** A client for the same relay whose calls give up after {@code millis} (shares the connection pool). */
    TimelapseRelayClient withCallTimeout(long millis) {
        // newBuilder copies the client's settings, so only the overall call limit changes.
        return new TimelapseRelayClient(baseUrl,
                httpClient.newBuilder().callTimeout(millis, TimeUnit.MILLISECONDS).build());
    }

    /** Takes a new lease on the device's stream. */
    ObjectNode acquire(String deviceId) throws IOException {
        // put returns the node itself, so this builds {"deviceId": id}; a null id is written as
        // JSON null.
        ObjectNode body = objectMapper.createObjectNode().put("deviceId", deviceId);
        return call(new Request.Builder().url(url("leases"))
                .post(RequestBody.create(objectMapper.writeValueAsBytes(body), JSON_TYPE)).build());
    }

    /** Moves the lease's expiry; a {@link RelayException} with status 404 means it already expired. */
    ObjectNode renew(String leaseId) throws IOException {
        return call(new Request.Builder().url(url("leases", leaseId, "renew"))
                .post(RequestBody.create(new byte[0], JSON_TYPE)).build());
    }

    /** Releases the lease; a non-blank job id also finalises that timelapse job. */
    ObjectNode release(String leaseId, String jobId) throws IOException {
        HttpUrl.Builder url = url("leases", leaseId).newBuilder();
        // A null or blank job id adds no query, so the relay only releases the lease.
        if (jobId != null && !jobId.isBlank()) {
            url.addQueryParameter("jobId", jobId);
        }
        return call(new Request.Builder().url(url.build()).delete().build());
    }

    /** The relay's view of the device's stream. */
    ObjectNode deviceStatus(String deviceId) throws IOException {
        return call(new Request.Builder().url(url("devices", deviceId)).get().build());
    }

    private HttpUrl url(String... segments) {
        // addPathSegment encodes each segment, so an id that contains "/" or "?" stays inside one
        // segment instead of changing the path.
        HttpUrl.Builder builder = baseUrl.newBuilder();
        for (String segment : segments) {
            builder.addPathSegment(segment);
        }
        return builder.build();
    }

    /**
     * Every failure is a {@link RelayException} whose message is an upper-case code: the relay's
     * own {@code error}, TIMELAPSE_RELAY_ERROR, or TIMELAPSE_RELAY_UNAVAILABLE when no answer came.
     */
    private ObjectNode call(Request request) throws IOException {
        // Stays 0 when execute itself throws, which marks a failure that got no HTTP answer.
        int status = 0;
        JsonNode json;
        try (Response response = httpClient.newCall(request).execute()) {
            status = response.code();
            ResponseBody body = response.body();
            // If reading the body fails after the status arrived, the exception carries that
            // status together with TIMELAPSE_RELAY_UNAVAILABLE.
            String text = body == null ? "" : body.string();
            json = parse(text);
        } catch (IOException e) {
            log.warn("Timelapse relay {} {} failed: {}", request.method(), request.url().encodedPath(), e.toString());
            throw new RelayException(status, "TIMELAPSE_RELAY_UNAVAILABLE", e);
        }
        if (status < 200 || status >= 300) {
            // path never returns null. A missing error field or a non-object body gives an empty
            // code, which fails CODE_PATTERN. For example, a 404 with {"error":"NOT_FOUND"} yields
            // code NOT_FOUND and status 404.
            String code = json == null ? "" : json.path("error").asText("");
            throw new RelayException(status, code.matches(CODE_PATTERN) ? code : "TIMELAPSE_RELAY_ERROR", null);
        }
        // A 2xx answer that is empty, is not JSON, or is an array or scalar is still an error, so
        // callers always get an object they can add fields to.
        if (!(json instanceof ObjectNode node)) {
            throw new RelayException(status, "TIMELAPSE_RELAY_ERROR", null);
        }
        return node;
    }

    private JsonNode parse(String text) {
        try {
            // Unparseable text is treated like an empty body, so a plain-text error answer falls
            // back to the generic code.
            return text.isBlank() ? null : objectMapper.readTree(text);
        } catch (IOException e) {
            return null;
        }
    }


    /** A failed relay call; the message is an upper-case code, {@code status} the HTTP status (0 if none). */
    static final class RelayException extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * Callers branch on this value; for example, 404 from renew means the lease expired.
         */
        final int status;

        RelayException(int status, String code, Throwable cause) {
            super(code, cause);
            this.status = status;
        }
    }
}

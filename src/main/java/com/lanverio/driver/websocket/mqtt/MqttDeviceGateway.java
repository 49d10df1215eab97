/*
 * Bridges CNC devices on an MQTT broker to WebSocket clients through one shared Paho async client.
 * start() opens the connection and schedules a one-second sweep, and each successful connect or
 * automatic reconnect re-subscribes every device in deviceSubscriptions. Inbound messages arrive
 * on Paho's callback thread. Each is mirrored to the device's WebSocket subscribers as a bridge
 * event, then routed by its topic segments: status frames are deduplicated through DeviceState and
 * pushed as status frames, and notify cmd_acks resolve pending commands. Outbound commands get a
 * random reqId and are tracked in pendingCommands, answered over the originating Channel or by the
 * sweep on timeout, or in pendingAsyncCommands as futures. Nothing subscribes or publishes until
 * start() has run and the link is up.
 */
package com.lanverio.driver.websocket.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.model.StatusItem;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT 设备网关
 *
 * <p>运行在 Driver（云侧）上，负责：
 * <ul>
 *   <li>以配置的 clientId 向 MQTT Broker 建立一条共享的长连接；</li>
 *   <li>订阅已登记设备的 {@code status / notify / telemetry / log} 主题，
 *       按 {@code deviceId} 索引最新状态，并回推给 WebSocket 订阅者；</li>
 *   <li>将 Web 端下发的设备控制命令发布到 {@code cnc/{deviceId}/cmd}，并维护
 *       {@code reqId → 发起者 Channel} 的回执路由表。</li>
 * </ul>
 *
 * <p>线程模型：接收消息、状态写入与回执在 Paho 的回调线程中执行，命令超时扫描在 {@code scheduler}
 * 中执行。跨线程共享的集合均使用并发容器，WebSocket 回推由 Netty 保证线程安全。
 */
public class MqttDeviceGateway implements MqttCallbackExtended {

    private static final Logger logger = LoggerFactory.getLogger(MqttDeviceGateway.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Device IDs must be one run of letters, digits, underscore or hyphen, so a valid ID can never
     * contain '/', '+' or '#' and reshape the topics built from it.
     */
    private static final Pattern DEVICE_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * Topic templates are filled with String.formatted and the device ID; route() and
     * emitIncomingBridgeEvent depend on this cnc/{id}/{kind} shape when they split incoming
     * topics.
     */
    private static final String TOPIC_CMD = "cnc/%s/cmd";
    private static final String TOPIC_STATUS = "cnc/%s/status";
    private static final String TOPIC_NOTIFY = "cnc/%s/notify";
    private static final String TOPIC_TELEMETRY = "cnc/%s/telemetry";
    private static final String TOPIC_LOG = "cnc/%s/log";

    private final MqttSettings settings;
    /**
     * Two daemon threads run the one-second pending-command sweep and the three-second reconnect
     * retries. Because they are daemon threads they do not keep the JVM alive, and shutdown()
     * cancels both with shutdownNow.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "mqtt-gateway");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Per-device state keyed by device ID and created lazily by stateFor. Entries are never
     * removed here. route() creates entries for any ID seen in a status topic, including
     * unsubscribed ones such as the broadcast segment.
     */
    private final Map<String, DeviceState> devices = new ConcurrentHashMap<>();
    /**
     * Holds commands whose ack reply goes back to a WebSocket Channel. completePending removes an
     * entry when its ack arrives, and sweepPendingCommands removes it once the configured timeout
     * passes.
     */
    private final Map<String, PendingCommand> pendingCommands = new ConcurrentHashMap<>();
    /**
     * Holds futures from requestCommandAsync, keyed by reqId. Each future removes its own entry
     * when it completes, whether by ack, timeout or publish failure.
     */
    private final Map<String, CompletableFuture<CommandAck>> pendingAsyncCommands = new ConcurrentHashMap<>();
    /**
     * Remembers the last job-trace signature per device, so traceJobStatus logs only when a coarse
     * summary of the job status changes.
     */
    private final Map<String, String> jobTraceSignatures = new ConcurrentHashMap<>();
    /**
     * Holds the device IDs accepted by subscribeForDevice. The set survives reconnects and is
     * replayed by subscribeAllKnownDevices after every connect.
     */
    private final Set<String> deviceSubscriptions = ConcurrentHashMap.newKeySet();

    /**
     * Written by connect() and cleared by shutdown(). It is volatile so the Paho callback,
     * scheduler and caller threads all see the current client.
     */
    private volatile MqttAsyncClient client;
    /**
     * Set by start() even when MQTT is disabled, so later start() calls stay no-ops. shutdown()
     * clears it, which stops connect() and scheduleReconnect from doing further work.
     */
    private volatile boolean started;
    /**
     * Reflects the broker link as reported by the Paho callbacks. publishCommand and
     * subscribeIfConnected gate on it.
     */
    private volatile boolean connected;

    public MqttDeviceGateway(MqttSettings settings) {
        this.settings = settings;
    }

    public boolean isEnabled() {
        return settings.isEnabled();
    }

    public boolean isConnected() {
        return connected;
    }

    public MqttSettings getSettings() {
        return settings;
    }

    /**
     * The ID is trimmed before both the format check and the settings check, so " dev-1 " is
     * judged as "dev-1". A null ID yields false without consulting settings.
     */
    public boolean isDeviceAllowed(String deviceId) {
        return deviceId != null
            && DEVICE_ID_PATTERN.matcher(deviceId.trim()).matches()
            && settings.isDeviceAllowed(deviceId.trim());
    }

    /** 启动网关：建立共享 MQTT 连接并启动命令超时扫描。幂等。 */
    public synchronized void start() {
        // synchronized plus the flag makes start() idempotent. The flag is set before the enabled
        // check, so a disabled gateway also ignores every later start() call.
        if (started) {
            return;
        }
        started = true;
        if (!isEnabled()) {
            logger.warn("MQTT 控制链路未启用（DRIVER_MQTT_ENABLED=false 或未配置），跳过网关启动");
            return;
        }
        logger.info("启动 MQTT 网关：broker={}, username={}, deviceAllowlist={}",
            settings.getBroker(),
            settings.getUsername(),
            settings.isDeviceAllowlistConfigured() ? settings.getAllowedDeviceIds() : "dynamic");
        // connect() returns at once and the connection completes asynchronously, so the sweep is
        // scheduled before the link is up. The sweep first runs one second after start, then one
        // second after each run finishes.
        connect();
        scheduler.scheduleWithFixedDelay(
            this::sweepPendingCommands, 1L, 1L, TimeUnit.SECONDS);
    }

    /** 关闭网关与 MQTT 连接。 */
    public void shutdown() {
        // started is cleared first so that connect() and scheduleReconnect bail out if a Paho
        // callback races with shutdown.
        started = false;
        // shutdownNow cancels the sweep and any queued reconnect attempt before the client is torn
        // down.
        scheduler.shutdownNow();
        // The field is read once and nulled, so concurrent publishers see null and get
        // IllegalStateException instead of using a closing client.
        MqttAsyncClient c = client;
        client = null;
        if (c != null) {
            try {
                // Waits up to one second for in-flight work to quiesce and one second for the
                // disconnect, then close releases the client's resources.
                c.disconnectForcibly(1000L, 1000L);
                c.close();
            } catch (MqttException e) {
                logger.warn("关闭 MQTT 客户端失败：{}", e.getMessage());
            }
        }
    }

    private void connect() {
        // The guard is re-checked here because connect() also runs from the scheduler after a
        // failure, which may come after shutdown or on a disabled gateway.
        if (!started || !isEnabled()) {
            return;
        }
        try {
            // A new client is built on every attempt with the configured clientId and in-memory
            // persistence, so in-flight QoS 1 state does not survive a process restart.
            MqttAsyncClient c = new MqttAsyncClient(
                settings.getBroker(), settings.getClientId(), new MemoryPersistence());
            logger.info("创建 MQTT Driver 客户端：clientId={}", settings.getClientId());
            // Registers this gateway to receive connectComplete, connectionLost, messageArrived
            // and deliveryComplete.
            c.setCallback(this);

            MqttConnectOptions options = new MqttConnectOptions();
            // With automatic reconnect, Paho restores a dropped link itself and reports it through
            // connectComplete(true). scheduleReconnect only covers attempts started by connect()
            // that fail.
            options.setAutomaticReconnect(true);
            // A persistent session asks the broker to keep this clientId's subscriptions and
            // queued QoS 1 messages between connections.
            options.setCleanSession(false);
            // The timeout is in seconds, so each attempt gives up after ten seconds and reports
            // through onFailure.
            options.setConnectionTimeout(10);
            options.setUserName(settings.getUsername());
            // If getPassword returned null, this line would throw inside the try block, and the
            // exception would be handled as an initialization failure with a three-second retry.
            options.setPassword(settings.getPassword().toCharArray());
            if (settings.getBroker().startsWith("ssl://")) {
                options.setSocketFactory(settings.isInsecureTls()
                    ? testTlsSocketFactory()
                    : createTrustingSocketFactory());
            }

            // The client is published and connected is reset before connect, so callers see
            // not-connected until onSuccess or connectComplete flips the flag.
            client = c;
            connected = false;
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // On the first connection, connectComplete runs with reconnect false and does
                    // not subscribe. This listener is what subscribes devices that were registered
                    // before the link came up.
                    connected = true;
                    logger.info("MQTT 已连接：{}", settings.getBroker());
                    subscribeAllKnownDevices();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    connected = false;
                    logger.error("MQTT 连接失败：{}",
                        exception == null ? "null" : exception.getMessage());
                    // A failed attempt retries in three seconds through the scheduler, and keeps
                    // retrying until it succeeds or shutdown clears started.
                    scheduleReconnect();
                }
            });
        } catch (Exception e) {
            // Exceptions while building the client, the options or the TLS socket factory fall
            // back to the same three-second retry.
            logger.error("MQTT 网关初始化失败：{}", e.getMessage());
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        // Skipped after shutdown. Each failure schedules exactly one new connect attempt, so
        // retries never pile up in parallel.
        if (!started) {
            return;
        }
        scheduler.schedule(this::connect, 3L, TimeUnit.SECONDS);
    }

    // ---------------------------------------------------------------------
    // MqttCallback
    // ---------------------------------------------------------------------

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Paho calls this both for the first connection and for automatic reconnects, so connected
        // is restored in both cases.
        connected = true;
        logger.info("MQTT 连接完成{}：{}", reconnect ? "（自动重连）" : "", serverURI);
        if (reconnect) {
            // 自动重连后需要重新订阅所有设备主题
            subscribeAllKnownDevices();
        }
        // Listeners run on Paho's callback thread after every connect and reconnect. A
        // RuntimeException from one listener is logged and the rest still run.
        for (Runnable listener : connectionListeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
                logger.warn("MQTT connection listener failed");
            }
        }
    }

    /**
     * Copy-on-write lets listeners be added from any thread while connectComplete iterates without
     * locking.
     */
    private final List<Runnable> connectionListeners = new CopyOnWriteArrayList<>();

    public void addConnectionListener(Runnable listener) {
        // Null listeners are rejected when registered, so the iteration in connectComplete never
        // meets null.
        connectionListeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only marks the link as down; Paho's automatic reconnect handles recovery. publishCommand
        // throws until connected is set again.
        connected = false;
        logger.warn("MQTT 连接断开：{}",
            cause == null ? "unknown" : cause.getMessage());
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            // The payload is decoded as UTF-8, mirrored to subscribers as a RECEIVED bridge event,
            // then routed. Every exception is caught here so none propagates back into Paho's
            // callback thread.
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            emitIncomingBridgeEvent(topic, payload, message.getQos(), message.isRetained(), message.isDuplicate());
            route(topic, payload);
        } catch (Exception e) {
            logger.error("处理 MQTT 消息失败 topic={}", topic, e);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // 发布无需投递确认，忽略
    }

    // ---------------------------------------------------------------------
    // 订阅
    // ---------------------------------------------------------------------

    /**
     * 订阅指定设备的主题；设备 ID 须通过格式校验与 {@link MqttSettings#isDeviceAllowed} 校验，
     * 否则拒绝订阅。
     */
    public void subscribeForDevice(String deviceId) {
        // Calls made before start() or with MQTT disabled are ignored outright, and the device is
        // not remembered for a later subscription.
        if (!isEnabled() || !started) {
            return;
        }
        // A null ID becomes the empty string and is rejected with the same warning as an
        // unauthorized ID.
        String clean = deviceId == null ? "" : deviceId.trim();
        if (clean.isEmpty() || !isDeviceAllowed(clean)) {
            logger.warn("拒绝订阅未授权设备：{}", deviceId);
            return;
        }
        // Set.add returns false for an ID already present, so a repeated call for "dev-1" neither
        // recreates its state nor re-subscribes. When offline, the ID stays in the set and is
        // subscribed on the next connect.
        if (deviceSubscriptions.add(clean)) {
            stateFor(clean);
            subscribeIfConnected(clean);
        }
    }

    private void subscribeAllKnownDevices() {
        // Iteration over the concurrent key set is weakly consistent. An ID added during the loop
        // may be missed here, but subscribeForDevice subscribes it directly when the link is up.
        for (String deviceId : deviceSubscriptions) {
            subscribeIfConnected(deviceId);
        }
    }

    private void subscribeIfConnected(String deviceId) {
        // Returns silently when offline. The device stays in deviceSubscriptions and is replayed
        // by subscribeAllKnownDevices on connect.
        if (!connected || client == null) {
            return;
        }
        // status and notify use QoS 1, so state changes and cmd_acks arrive at least once. The
        // optional telemetry and log streams use QoS 0.
        subscribe(TOPIC_STATUS.formatted(deviceId), 1);
        subscribe(TOPIC_NOTIFY.formatted(deviceId), 1);
        if (settings.isSubscribeTelemetry()) {
            subscribe(TOPIC_TELEMETRY.formatted(deviceId), 0);
        }
        if (settings.isSubscribeLog()) {
            subscribe(TOPIC_LOG.formatted(deviceId), 0);
        }
        // 广播主题订阅
        subscribe("cnc/broadcast/#", 1);
    }

    private void subscribe(String topic, int qos) {
        // Subscription failures, whether thrown or reported through the listener, are only logged.
        // No retry happens until the next connect replays all subscriptions.
        try {
            client.subscribe(topic, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logger.debug("已订阅 MQTT 主题：{}", topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.warn("订阅 MQTT 主题失败：{} -> {}", topic,
                        exception == null ? "null" : exception.getMessage());
                }
            });
        } catch (Exception e) {
            logger.warn("订阅 MQTT 主题异常：{} -> {}", topic, e.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // 命令下发
    // ---------------------------------------------------------------------

    /**
     * 向指定设备下发控制命令。会自动注入 {@code reqId}、{@code source}、{@code issuedAt}
     * 并登记到待回执表，超时未回执时由超时扫描任务统一回报失败。
     *
     * @param deviceId 目标设备
     * @param commandPayload Web 端期望的控制命令体（含 {@code cmd}）
     * @param channel 发起命令的 WebSocket 通道，用于回送回执
     * @param responseType 用于映射回执响应消息类型
     * @return 生成的 reqId，供调用方写入状态/日志
     */
    public String requestCommand(String deviceId,
                                 ObjectNode commandPayload,
                                 Channel channel,
                                 PendingCommand.ResponseType responseType) {
        // The caller's payload is mutated: a random UUID reqId, source and issuedAt are written
        // into it. handleNotify later matches the device's cmd_ack by this reqId.
        String reqId = UUID.randomUUID().toString();
        commandPayload.put("reqId", reqId);
        commandPayload.put("source", "driver");
        commandPayload.put("issuedAt", System.currentTimeMillis());

        // A missing cmd field is recorded as an empty string, both in the pending entry and in the
        // reply sent back to the client.
        String cmd = commandPayload.has("cmd") ? commandPayload.get("cmd").asText() : "";
        PendingCommand pending = new PendingCommand(
            reqId, channel, deviceId, cmd, responseType, System.currentTimeMillis());
        // The entry is registered before publishing, so an ack that arrives quickly on the
        // callback thread always finds it. An exception from publishCommand propagates to the
        // caller.
        pendingCommands.put(reqId, pending);

        publishCommand(deviceId, commandPayload.toString());
        return reqId;
    }

    /**
     * 向指定设备下发控制命令并异步等待同 reqId 的 cmd_ack。
     *
     * <p>调用方提供普通控制命令体，网关补齐 reqId、source、issuedAt，
     * 发布到 cnc/{deviceId}/cmd，并在 cnc/{deviceId}/notify 的 cmd_ack 到达、失败或超时时完成。</p>
     */
    public CompletableFuture<CommandAck> requestCommandAsync(String deviceId, ObjectNode commandPayload) {
        // Uses the configured command timeout, which is the same value the sweep applies to
        // Channel-based commands.
        return requestCommandAsync(deviceId, commandPayload, settings.getCommandTimeoutMs());
    }

    /**
     * 向指定设备下发控制命令并异步等待同 reqId 的 cmd_ack。
     */
    public CompletableFuture<CommandAck> requestCommandAsync(String deviceId, ObjectNode commandPayload, long timeoutMs) {
        String reqId = UUID.randomUUID().toString();
        commandPayload.put("reqId", reqId);
        commandPayload.put("source", "driver");
        commandPayload.put("issuedAt", System.currentTimeMillis());

        CompletableFuture<CommandAck> future = new CompletableFuture<>();
        // The future is registered before publishing, so an immediate ack can complete it.
        pendingAsyncCommands.put(reqId, future);
        // orTimeout completes the future with a TimeoutException after timeoutMs. In every case,
        // the whenComplete hook removes the entry only if it still maps to this same future. A
        // timeoutMs of zero or less waits for an ack indefinitely.
        if (timeoutMs > 0) {
            future.orTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .whenComplete((result, error) -> pendingAsyncCommands.remove(reqId, future));
        } else {
            future.whenComplete((result, error) -> pendingAsyncCommands.remove(reqId, future));
        }
        // A publish failure, including being offline, is delivered through the future rather than
        // thrown, and the entry is removed at once.
        try {
            publishCommand(deviceId, commandPayload.toString());
        } catch (Exception exception) {
            pendingAsyncCommands.remove(reqId, future);
            future.completeExceptionally(exception);
        }
        return future;
    }

    /** MQTT 命令回执（cnc/{deviceId}/notify 的 cmd_ack）。 */
    public record CommandAck(String reqId,
                             boolean ok,
                             String code,
                             String message,
                             JsonNode data) {
    }

    /** 将命令原样发布到设备命令主题。 */
    public void publishCommand(String deviceId, String payload) {
        // Throws when offline instead of queueing, so callers learn immediately that the command
        // was not sent.
        if (!connected || client == null) {
            throw new IllegalStateException("MQTT 未连接，无法发布命令");
        }
        MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        // QoS 1 and not retained: the broker delivers the command at least once and does not
        // replay it to devices that subscribe later.
        message.setQos(1);
        message.setRetained(false);
        try {
            String topic = TOPIC_CMD.formatted(deviceId);
            // Publishing is asynchronous. The listener logs the outcome and mirrors it to
            // subscribers as an OUT bridge event marked PUBLISHED or FAILED.
            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logger.info("JOB_TRACE stage=MQTT_PUBLISHED deviceId={} {}",
                        deviceId, summarizeCommand(payload));
                    emitBridgeEvent(deviceId, "OUT", topic, "driver", payload, 1, false, false, "PUBLISHED");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.error("命令发布失败：{} -> {}",
                        topic,
                        exception == null ? "null" : exception.getMessage());
                    emitBridgeEvent(deviceId, "OUT", topic, "driver", payload, 1, false, false, "FAILED");
                }
            });
        } catch (Exception e) {
            // Synchronous rejections from Paho are rethrown unchecked, with the original exception
            // as the cause.
            throw new IllegalStateException("发布命令失败：" + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------
    // 设备状态与订阅者
    // ---------------------------------------------------------------------

    public DeviceState stateFor(String deviceId) {
        // computeIfAbsent creates the state atomically, once per ID. The status timeout is read
        // from settings at creation time.
        return devices.computeIfAbsent(deviceId, id -> new DeviceState(id, settings.getStatusTimeoutMs()));
    }

    public DeviceState getDeviceState(String deviceId) {
        // Unlike stateFor, returns null for an unknown ID and creates nothing.
        return devices.get(deviceId);
    }

    public void addSubscriber(String deviceId, Channel channel) {
        // Creates the device state if it is absent. A channel registered this way may end up
        // subscribed to several devices.
        stateFor(deviceId).addSubscriber(channel);
    }

    /**
     * Keeps only one selected-device subscription per WebSocket channel, then subscribes it to
     * the selected device.
     */
    public void selectSubscriber(String deviceId, Channel channel) {
        if (channel == null) return;
        // Every device is scanned and the channel removed first, so it ends up subscribed to
        // exactly one device. A null channel is ignored.
        removeSubscriber(channel);
        stateFor(deviceId).addSubscriber(channel);
    }

    public void removeSubscriber(Channel channel) {
        // Linear in the number of known devices, since each DeviceState is asked to drop the
        // channel.
        for (DeviceState state : devices.values()) {
            state.removeSubscriber(channel);
        }
    }

    /** 设备传输层是否在状态超时内在线。 */
    public boolean isDeviceTransportOnline(String deviceId) {
        DeviceState state = devices.get(deviceId);
        // A device with no state counts as offline. Otherwise DeviceState judges liveness against
        // the current wall-clock time.
        return state != null && state.isTransportOnline(System.currentTimeMillis());
    }

    public boolean isDeviceOnline(String deviceId) {
        // Gives the same answer as isDeviceTransportOnline; GRBL state is not considered.
        return isDeviceTransportOnline(deviceId);
    }

    /** 设备 GRBL 是否在线；无设备状态时返回 null（未知）。 */
    public Boolean getDeviceGrblOnline(String deviceId) {
        DeviceState state = devices.get(deviceId);
        return state == null ? null : state.getGrblOnline(System.currentTimeMillis());
    }

    /** 设备最新一帧状态（无则 null）。 */
    public JsonNode getLastStatus(String deviceId) {
        DeviceState state = devices.get(deviceId);
        return state == null ? null : state.getLastStatus();
    }

    /** 向单个订阅 Channel 回推该设备最新状态（订阅建立后一次性补发）。 */
    public void sendLastStatusToSubscriber(String deviceId, Channel channel) {
        // Null or inactive channels are skipped. Nothing is sent when no status has been accepted
        // yet.
        if (channel == null || !channel.isActive()) {
            return;
        }
        DeviceState state = devices.get(deviceId);
        JsonNode status = state == null ? null : state.getLastStatus();
        if (status == null) {
            return;
        }
        // The frame is built the same way as live status pushes, but transport liveness is
        // computed now rather than when the status arrived.
        String frame = buildStatusFrame(deviceId, status,
            state.isTransportOnline(System.currentTimeMillis()));
        if (frame != null) {
            channel.writeAndFlush(new TextWebSocketFrame(frame));
        }
    }

    /** 向一个设备的所有订阅者回推一条已构造好的 WebSocket JSON 帧。 */
    public void sendToDeviceSubscribers(String deviceId, String wsMessage) {
        DeviceState state = devices.get(deviceId);
        if (state == null) {
            return;
        }
        // Each write is attempted separately, so one failing channel does not stop delivery to the
        // others. Inactive channels are skipped, not removed.
        for (Channel channel : state.getSubscribers()) {
            if (channel != null && channel.isActive()) {
                try {
                    channel.writeAndFlush(new TextWebSocketFrame(wsMessage));
                } catch (Exception e) {
                    logger.warn("向设备订阅者回推失败 deviceId={}, channel={}", deviceId, channel.id(), e);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // 入站消息处理
    // ---------------------------------------------------------------------

    private void emitIncomingBridgeEvent(String topic, String payload, int qos, boolean retained, boolean duplicate) {
        String[] parts = topic.split("/");
        // Only topics with at least three segments under cnc are mirrored, to the subscribers of
        // the second segment. For example, cnc/dev-1/status goes to dev-1's subscribers, and
        // nothing is sent when no state exists for that segment.
        if (parts.length < 3 || !"cnc".equals(parts[0])) {
            return;
        }
        emitBridgeEvent(parts[1], "IN", topic, senderFromPayload(payload), payload, qos, retained, duplicate, "RECEIVED");
    }

    private void emitBridgeEvent(String deviceId,
                                 String direction,
                                 String topic,
                                 String sender,
                                 String payload,
                                 int qos,
                                 boolean retained,
                                 boolean duplicate,
                                 String result) {
        // Every inbound and outbound message is echoed in full, payload included, as an
        // MQTT_BRIDGE_EVENT frame. Build failures are logged and never disturb the MQTT path.
        try {
            ObjectNode data = OBJECT_MAPPER.createObjectNode();
            data.put("direction", direction);
            data.put("topic", topic);
            data.put("sender", sender);
            data.put("qos", qos);
            data.put("retained", retained);
            data.put("duplicate", duplicate);
            data.put("result", result);
            data.put("payload", payload);
            String frame = ResponseBuilder.event(
                ResponseBuilder.MessageType.MQTT_BRIDGE_EVENT,
                DriverMessageCode.CODE_22050013,
                data
            ).toString();
            sendToDeviceSubscribers(deviceId, frame);
        } catch (Exception e) {
            logger.warn("构造 MQTT 桥接监控事件失败 topic={}: {}", topic, e.getMessage());
        }
    }

    private static String senderFromPayload(String payload) {
        // Returns the first non-blank value among source, clientId and sender. A non-JSON payload,
        // or one with none of these fields, yields the fixed unknown label.
        try {
            JsonNode node = OBJECT_MAPPER.readTree(payload);
            for (String field : new String[] {"source", "clientId", "sender"}) {
                String value = node.path(field).asText("").trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
            return "未知（载荷未声明来源）";
        } catch (Exception e) {
            return "未知（载荷未声明来源）";
        }
    }

    private void route(String topic, String payload) {
        // Splitting cnc/dev-1/status gives deviceId dev-1 and kind status. Deeper topics keep only
        // the third segment as the kind, so cnc/broadcast/a/b is routed with kind "a".
        String[] parts = topic.split("/");
        if (parts.length < 3 || !"cnc".equals(parts[0])) {
            return;
        }
        String deviceId = parts[1];
        String kind = parts[2];
        try {
            // Every payload is parsed before dispatch, so telemetry and log messages must also be
            // valid JSON; otherwise they produce the warning instead of the debug line.
            JsonNode node = OBJECT_MAPPER.readTree(payload);
            switch (kind) {
                case "status" -> handleStatus(deviceId, node);
                case "notify" -> handleNotify(deviceId, node);
                case "telemetry" -> logger.debug("telemetry[{}]: {}", deviceId, payload);
                case "log" -> logger.debug("device log[{}]: {}", deviceId, payload);
                default -> logger.debug("未处理主题 {}: {}", topic, payload);
            }
        } catch (Exception e) {
            logger.warn("MQTT 消息不是合法 JSON，topic={}: {}", topic, payload);
        }
    }

    private void handleStatus(String deviceId, JsonNode payload) {
        DeviceState state = stateFor(deviceId);
        // DeviceState decides whether the frame is a duplicate or stale. Dropped frames are logged
        // with the incoming bootId, statusSeq and ts next to the last accepted ones, and are never
        // forwarded.
        if (!state.updateStatus(payload)) {
            logger.info(
                "JOB_TRACE stage=STATUS_DROPPED deviceId={} reason=duplicate_or_stale bootId={} statusSeq={} ts={} acceptedBootId={} acceptedStatusSeq={} acceptedTs={}",
                deviceId,
                payload.path("bootId").asText("-"),
                payload.path("statusSeq").asLong(-1L),
                payload.path("ts").asLong(-1L),
                state.getLastBootId(),
                state.getLastStatusSequence(),
                state.getLastDeviceTimestamp()
            );
            return;
        }
        // Accepted frames are traced and then pushed to every subscriber, with transport liveness
        // evaluated after the update.
        traceJobStatus(deviceId, payload);
        String frame = buildStatusFrame(deviceId, payload, state.isTransportOnline(System.currentTimeMillis()));
        if (frame != null) {
            sendToDeviceSubscribers(deviceId, frame);
        }
    }

    private void handleNotify(String deviceId, JsonNode payload) {
        // Notifications other than acks are only logged, and only for job_*, gcode_file_ready,
        // error and alarm. The notify field takes precedence over type for that decision.
        String type = payload.path("type").asText("");
        if (!"cmd_ack".equals(type)) {
            String notify = payload.path("notify").asText(type);
            if (notify.startsWith("job_") || "gcode_file_ready".equals(notify) || "error".equals(notify) || "alarm".equals(notify)) {
                logger.info(
                    "JOB_TRACE stage=SCREEN_NOTIFY deviceId={} notify={} jobId={} detail={} ts={}",
                    deviceId,
                    notify,
                    payload.path("jobId").asText("-"),
                    payload.path("detail").asText("-"),
                    payload.path("ts").asLong(-1L)
                );
            }
            return;
        }
        String reqId = payload.path("reqId").asText("");
        // An ack without a reqId cannot be matched to any pending command, so it is dropped.
        if (reqId.isEmpty()) {
            logger.warn("cmd_ack 缺少 reqId，deviceId={}", deviceId);
            return;
        }
        // Missing fields default to ok=false and an empty code and message. data stays null when
        // absent.
        boolean ok = payload.path("ok").asBoolean(false);
        String code = payload.path("code").asText("");
        String message = payload.path("message").asText("");
        JsonNode data = payload.get("data");
        logger.info(
            "JOB_TRACE stage=MQTT_ACK deviceId={} jobId={} reqId={} cmd={} ok={} code={} message={}",
            deviceId,
            payload.path("jobId").asText("-"),
            reqId,
            payload.path("data").path("cmd").asText("-"),
            ok,
            code,
            message
        );
        completePending(reqId, ok, code, message, data);
    }

    private void traceJobStatus(String deviceId, JsonNode payload) {
        String jobId = payload.path("jobId").asText("").trim();
        // Status frames without a jobId are not traced.
        if (jobId.isEmpty()) {
            return;
        }
        String jobState = payload.path("jobState").asText("idle");
        // progress may be fractional, so it is truncated and clamped to 0..100: 57.9 becomes 57
        // and 130 becomes 100.
        int progress = Math.max(0, Math.min(100, (int) payload.path("progress").asDouble(0)));
        int download = Math.max(0, Math.min(100, payload.path("download").asInt(0)));
        String machineState = payload.path("state").asText("unknown");
        int alarm = payload.path("alarm_code").asInt(0);
        // Progress and download enter the signature in tens. So 57 and 59 both give 5 and log
        // once, while 60 gives 6 and logs again. Any change of jobId, jobState, machine state or
        // alarm code also logs.
        String signature = jobId + "|" + jobState + "|" + (progress / 10) + "|" + (download / 10)
            + "|" + machineState + "|" + alarm;
        // put returns the previous signature, so the map is updated and compared in one step. The
        // first status for a device always logs because the previous value is null.
        if (signature.equals(jobTraceSignatures.put(deviceId, signature))) {
            return;
        }
        JsonNode pos = payload.path("pos");
        JsonNode mpos = payload.path("mpos");
        logger.info(
            "JOB_TRACE stage=STATUS deviceId={} jobId={} jobState={} machineState={} progress={} download={} wpos={},{},{} mpos={},{},{} grblOnline={} alarm={} message={} ts={}",
            deviceId,
            jobId,
            jobState,
            machineState,
            progress,
            download,
            pos.path("x").asDouble(),
            pos.path("y").asDouble(),
            pos.path("z").asDouble(),
            mpos.path("x").asDouble(),
            mpos.path("y").asDouble(),
            mpos.path("z").asDouble(),
            payload.path("grbl_online").asBoolean(false),
            alarm,
            payload.path("jobMessage").asText("-"),
            payload.path("ts").asLong(-1L)
        );
    }

    private static String summarizeCommand(String payload) {
        try {
            JsonNode command = OBJECT_MAPPER.readTree(payload);
            // Only the first entry of files is summarised. A missing file gives '-' placeholders
            // and bytes=-1, and the sha256 is cut to at most 12 characters.
            JsonNode file = command.path("files").path(0);
            String hash = file.path("sha256").asText("");
            return "cmd=" + command.path("cmd").asText("-")
                + " jobId=" + command.path("jobId").asText("-")
                + " reqId=" + command.path("reqId").asText("-")
                + " file=" + file.path("fileName").asText("-")
                + " bytes=" + file.path("sizeBytes").asLong(-1)
                + " sha256=" + (hash.isBlank() ? "-" : hash.substring(0, Math.min(12, hash.length())));
        } catch (Exception ignored) {
            // Any parse failure yields a fixed marker, so the publish log line never throws.
            return "payload=unparseable";
        }
    }

    private void completePending(String reqId,
                                 boolean ok,
                                 String code,
                                 String message,
                                 JsonNode data) {
        // The reqId is removed from both tables, so a duplicate ack after the first finds nothing
        // and is logged as stale. A reqId normally lives in only one table, because each request
        // method generates its own.
        PendingCommand pending = pendingCommands.remove(reqId);
        CompletableFuture<CommandAck> async = pendingAsyncCommands.remove(reqId);
        if (async != null) {
            // The future completes before the Channel reply is attempted. A null code or message
            // becomes an empty string.
            async.complete(new CommandAck(reqId, ok, code == null ? "" : code, message == null ? "" : message, data));
        }
        if (pending == null) {
            if (async == null) {
                logger.info("收到已过期/重复的 cmd_ack，忽略 reqId={}", reqId);
            }
            return;
        }
        Channel channel = pending.getChannel();
        // When the channel is closed the reply is lost. The entry is already removed, so the sweep
        // will not send a timeout either.
        if (channel == null || !channel.isActive()) {
            logger.warn("cmd_ack 对应 WebSocket 已关闭，无法回送 reqId={}", reqId);
            return;
        }
        try {
            ResponseBuilder.MessageType messageType = messageTypeFor(pending.getResponseType());
            // ok selects between the success and error code tables for the command's ResponseType.
            DriverMessageCode codeEnum = ok
                ? successCodeFor(pending.getResponseType())
                : errorCodeFor(pending.getResponseType());

            ObjectNode replyData = OBJECT_MAPPER.createObjectNode();
            replyData.put("reqId", reqId);
            replyData.put("cmd", pending.getCmd());
            replyData.put("ok", ok);
            replyData.put("code", code == null ? "" : code);
            if (message != null && !message.isEmpty()) {
                replyData.put("message", message);
            }
            // Only an object data node is attached, under "ack"; arrays and scalars are dropped.
            if (data != null && data.isObject()) {
                replyData.set("ack", data);
            }

            ObjectNode frame = ok
                ? ResponseBuilder.success(messageType, codeEnum, replyData)
                : ResponseBuilder.error(messageType, codeEnum, replyData);
            channel.writeAndFlush(new TextWebSocketFrame(frame.toString()));
            logger.info("命令回执已回送 reqId={}, cmd={}, ok={}, code={}, message={}, data={}",
                reqId, pending.getCmd(), ok, code, message,
                data == null ? "" : data.toString());
        } catch (Exception e) {
            logger.error("构造命令回执失败 reqId={}", reqId, e);
        }
    }

    private void sweepPendingCommands() {
        // Runs every second on the scheduler. Expiry is judged by PendingCommand against the
        // current commandTimeoutMs setting.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, PendingCommand> entry : pendingCommands.entrySet()) {
            PendingCommand pending = entry.getValue();
            if (!pending.isExpired(settings.getCommandTimeoutMs(), now)) {
                continue;
            }
            // The two-argument remove succeeds only if the entry is still this same pending
            // command. If completePending took it first on the callback thread, the timeout reply
            // is skipped, so the client gets exactly one answer.
            if (!pendingCommands.remove(entry.getKey(), pending)) {
                continue;
            }
            logger.warn("命令超时 reqId={}, cmd={}, deviceId={}",
                pending.getReqId(), pending.getCmd(), pending.getDeviceId());
            Channel channel = pending.getChannel();
            // For channels that are already closed, the timeout is only logged above.
            if (channel != null && channel.isActive()) {
                try {
                    ResponseBuilder.MessageType messageType = messageTypeFor(pending.getResponseType());
                    ObjectNode replyData = OBJECT_MAPPER.createObjectNode();
                    replyData.put("reqId", pending.getReqId());
                    replyData.put("cmd", pending.getCmd());
                    replyData.put("ok", false);
                    // The timeout reply has the same shape as a failed ack, with ok false and code
                    // ETIMEOUT, so clients can handle both the same way.
                    replyData.put("code", "ETIMEOUT");
                    replyData.put("message", "命令等待小屏回执超时");
                    ObjectNode frame = ResponseBuilder.error(
                        messageType, errorCodeFor(pending.getResponseType()), replyData);
                    channel.writeAndFlush(new TextWebSocketFrame(frame.toString()));
                } catch (Exception e) {
                    logger.error("回送超时错误失败 reqId={}", pending.getReqId(), e);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // 响应帧构造
    // ---------------------------------------------------------------------

    /** 将小屏 status 数据映射为 DEVICE_STATUS_CHANGE 帧。 */
    private static String buildStatusFrame(String deviceId, JsonNode payload, boolean transportOnline) {
        try {
            JsonNode stateNode = payload.get("state");
            // A missing or null state maps to UNKNOWN. Otherwise the text is upper-cased, so
            // "idle" becomes "IDLE".
            String status = (stateNode == null || stateNode.isNull())
                ? "UNKNOWN" : stateNode.asText("UNKNOWN").toUpperCase();

            // Position keys are added only when the payload has a pos or mpos object with at least
            // one axis.
            Map<String, Object> positionData = new HashMap<>(4);
            Map<String, Double> work = coords(payload.get("pos"));
            Map<String, Double> machine = coords(payload.get("mpos"));
            if (work != null) {
                positionData.put("workPosition", work);
            }
            if (machine != null) {
                positionData.put("machinePosition", machine);
            }

            StatusItem item = new StatusItem(deviceId, status, positionData);
            ObjectNode frame = ResponseBuilder.event(
                ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE,
                DriverMessageCode.CODE_22050003,
                item
            );

            JsonNode frameData = frame.get("data");
            // The event's data node is extended in place after ResponseBuilder builds it. If data
            // is not an object, the extra fields are skipped.
            if (frameData instanceof ObjectNode data) {
                data.put("transportOnline", transportOnline);
                JsonNode grblOnline = payload.get("grbl_online");
                // grblOnline is reported only when the transport is online and the device sent a
                // boolean. Otherwise it is an explicit null meaning unknown, so a stale true is
                // never shown for an offline device.
                if (transportOnline && grblOnline != null && grblOnline.isBoolean()) {
                    data.put("grblOnline", grblOnline.asBoolean());
                } else {
                    data.putNull("grblOnline");
                }
                // Pass-through fields are copied only when present and non-null, and keep their
                // JSON types.
                copyStatusField(payload, data, "progress");
                copyStatusField(payload, data, "etaSec");
                copyStatusField(payload, data, "jobState");
                copyStatusField(payload, data, "jobId");
                copyStatusField(payload, data, "jobMessage");
                copyStatusField(payload, data, "download");
                copyStatusField(payload, data, "awaitingConfirm");
                copyStatusField(payload, data, "msg");
                copyStatusField(payload, data, "alarm_code");
                copyStatusField(payload, data, "bootId");
                copyStatusField(payload, data, "statusSeq");
                copyStatusField(payload, data, "ts");
            }
            return OBJECT_MAPPER.writeValueAsString(frame);
        } catch (Exception e) {
            logger.error("构造状态帧失败", e);
            // Returns null on failure; both callers skip sending in that case.
            return null;
        }
    }

    private static void copyStatusField(JsonNode source, ObjectNode target, String field) {
        JsonNode value = source.get(field);
        if (value != null && !value.isNull()) {
            target.set(field, value);
        }
    }

    private static Map<String, Double> coords(JsonNode node) {
        // Maps lower-case x, y and z to upper-case keys, so {x:1,y:2} gives {X:1.0,Y:2.0}. A
        // non-object or axis-less node gives null, which omits that position.
        if (node == null || node.isNull() || !node.isObject()) {
            return null;
        }
        Map<String, Double> result = new HashMap<>(3);
        if (node.has("x")) result.put("X", node.get("x").asDouble());
        if (node.has("y")) result.put("Y", node.get("y").asDouble());
        if (node.has("z")) result.put("Z", node.get("z").asDouble());
        return result.isEmpty() ? null : result;
    }

    private static ResponseBuilder.MessageType messageTypeFor(PendingCommand.ResponseType type) {
        // This switch and the two code tables below have no default branch, so adding a
        // ResponseType constant fails compilation until every table maps it.
        return switch (type) {
            case CONNECT -> ResponseBuilder.MessageType.DEVICE_CONNECT;
            case JOG -> ResponseBuilder.MessageType.DEVICE_CONTROL_JOG;
            case HOME -> ResponseBuilder.MessageType.DEVICE_CONTROL_HOME;
            case UNLOCK -> ResponseBuilder.MessageType.DEVICE_CONTROL_UNLOCK;
            case SOFT_RESET -> ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET;
            case RESET_XY -> ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_XY;
            case RESET_Z -> ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_Z;
            case MANUAL_COMMAND -> ResponseBuilder.MessageType.MACHINE_COMMAND_SENT;
        };
    }

    private static DriverMessageCode successCodeFor(PendingCommand.ResponseType type) {
        return switch (type) {
            case CONNECT -> DriverMessageCode.CODE_21000005;
            case JOG -> DriverMessageCode.CODE_21100001;
            case HOME -> DriverMessageCode.CODE_21100003;
            case UNLOCK -> DriverMessageCode.CODE_21100004;
            case SOFT_RESET -> DriverMessageCode.CODE_21100005;
            case RESET_XY -> DriverMessageCode.CODE_21100008;
            case RESET_Z -> DriverMessageCode.CODE_21100009;
            case MANUAL_COMMAND -> DriverMessageCode.CODE_22000001;
        };
    }

    private static DriverMessageCode errorCodeFor(PendingCommand.ResponseType type) {
        // Error codes are used both for failed acks and for timeouts reported by the sweep.
        return switch (type) {
            case CONNECT -> DriverMessageCode.CODE_21030001;
            case JOG -> DriverMessageCode.CODE_21130001;
            case HOME -> DriverMessageCode.CODE_21130003;
            case UNLOCK -> DriverMessageCode.CODE_21130004;
            case SOFT_RESET -> DriverMessageCode.CODE_21130005;
            case RESET_XY -> DriverMessageCode.CODE_21130008;
            case RESET_Z -> DriverMessageCode.CODE_21130009;
            case MANUAL_COMMAND -> DriverMessageCode.CODE_22030001;
        };
    }

    // ---------------------------------------------------------------------
    // TLS 信任
    // ---------------------------------------------------------------------

    private static SSLSocketFactory testTlsSocketFactory() {
        try {
            TrustManager[] trustAll = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("构建 test TLS 失败", e);
        }
    }

    private static SSLSocketFactory createTrustingSocketFactory() {
        // Builds a truststore from the JVM default (or javax.net.ssl.trustStore) plus every
        // certificate in the bundled PEM resource, then a TLS context that presents no client
        // certificate.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            loadDefaultTrustStore(trustStore);

            try (InputStream in = MqttDeviceGateway.class.getResourceAsStream(
                "/certs/mqtt-broker-leaf.pem")) {
                // A missing resource only logs, leaving the default trust anchors. The PEM may
                // hold several certificates, stored in file order under the aliases
                // mqtt-broker-leaf-0, -1 and so on.
                if (in == null) {
                    logger.warn("未找到内嵌 MQTT Broker 证书，使用默认信任库");
                } else {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    Collection<? extends Certificate> certs = factory.generateCertificates(in);
                    int index = 0;
                    for (Certificate cert : certs) {
                        trustStore.setCertificateEntry("mqtt-broker-leaf-" + index++, cert);
                    }
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented. A null SecureRandom lets
            // the provider use its default.
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            // Any failure is wrapped as IllegalStateException, which connect() catches and turns
            // into a three-second retry.
            throw new IllegalStateException("构建 MQTT TLS 信任库失败", e);
        }
    }

    private static void loadDefaultTrustStore(KeyStore trustStore) throws Exception {
        // An explicit javax.net.ssl.trustStore property takes precedence and must be readable in
        // the default keystore type; a missing file throws.
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path != null) {
            try (InputStream in = Files.newInputStream(Paths.get(path))) {
                trustStore.load(in,
                    System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
            }
            return;
        }

        // Otherwise the JDK's cacerts file is used. If it is absent, an empty store is
        // initialised, so only the bundled certificates are trusted.
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(cacerts)) {
            try (InputStream in = Files.newInputStream(cacerts)) {
                trustStore.load(in, "changeit".toCharArray());
            }
        } else {
            trustStore.load(null, null);
        }
    }
}

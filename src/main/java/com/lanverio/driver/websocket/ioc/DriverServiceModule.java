/*
 * Registers factories for the driver layer's services with a ServiceRegistry. Factories that need
 * collaborators look them up with registry.get inside their lambdas, so each looked-up type has to
 * be resolvable at the moment that factory is invoked. The timelapse factories have side effects
 * when they build their objects: they attach JVM shutdown hooks, and the service also hooks into
 * the MQTT gateway's connection listener. The WebSocket handler factory pulls together most of the
 * other registered services plus the timelapse handler. priority and name return fixed values.
 */
package com.lanverio.driver.websocket.ioc;

import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.ioc.ServiceModule;
import com.lanverio.core.ioc.ServiceRegistry;
import com.lanverio.driver.websocket.handler.TimelapseHandler;
import com.lanverio.driver.websocket.handler.WebSocketServerHandler;
import com.lanverio.driver.websocket.mqtt.MqttDeviceGateway;
import com.lanverio.driver.websocket.mqtt.MqttSettings;
import com.lanverio.driver.websocket.service.BatchGcodeService;
import com.lanverio.driver.websocket.service.CameraStreamService;
import com.lanverio.driver.websocket.service.CarveCancelCoordinator;
import com.lanverio.driver.websocket.service.CarvingTaskService;
import com.lanverio.driver.websocket.service.CarvingVideoRecordingService;
import com.lanverio.driver.websocket.service.DeviceControlService;
import com.lanverio.driver.websocket.service.FileProcessingCoordinator;
import com.lanverio.driver.websocket.service.FirmwareUpgradeService;
import com.lanverio.driver.websocket.service.GCodeAutoLevelingService;
import com.lanverio.driver.websocket.service.GcodeProcessingService;
import com.lanverio.driver.websocket.service.H264StreamService;
import com.lanverio.driver.websocket.service.ProbeService;
import com.lanverio.driver.websocket.service.SVGProcessingService;
import com.lanverio.driver.websocket.service.StatusMonitorService;
import com.lanverio.driver.websocket.service.TimelapseRelayClient;
import com.lanverio.driver.websocket.service.TimelapseService;
import com.lanverio.driver.websocket.service.stl.AutoLevelingCoordinator;
import com.lanverio.driver.websocket.service.stl.AutoToolChangePreparationService;
import com.lanverio.driver.websocket.test.SocketCNCController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 驱动层服务注册模块
 * 实现 ServiceModule 接口，向 ServiceRegistry 注册驱动层服务
 */
public class DriverServiceModule implements ServiceModule {

    /**
     * SLF4J logger for this class, used once for the summary line at the end of configure.
     */
    private static final Logger logger = LoggerFactory.getLogger(DriverServiceModule.class);

    /**
     * The registry.get calls sit inside lambdas, so none of them runs during a register call
     * itself; they run only when the registry invokes that factory.
     */
    @Override
    public void configure(ServiceRegistry registry) {
        // 注册核心控制与基础服务
        registry.register(SocketCNCController.class, SocketCNCController::new);

        // MqttSettings.load() runs inside the factory, so settings are read when the gateway is
        // built, not when configure runs.
        registry.register(MqttDeviceGateway.class, () ->
            new MqttDeviceGateway(MqttSettings.load()));
        // The timelapse service gets a relay client and a start callback that drives a device
        // through the MQTT gateway.
        registry.register(TimelapseService.class, () -> {
            // Looked up once and captured by both the start callback and the connection listener
            // below, so both act on the same gateway object.
            MqttDeviceGateway gateway = registry.get(MqttDeviceGateway.class);
            TimelapseService service = new TimelapseService(
                TimelapseRelayClient.configured(),
                deviceId -> {
                    // A start is refused with IllegalStateException when the gateway is disabled
                    // or when the device id fails the allow check; nothing is published in either
                    // case.
                    if (!gateway.isEnabled() || !gateway.isDeviceAllowed(deviceId)) {
                        throw new IllegalStateException("MQTT_DEVICE_NOT_AUTHORIZED");
                    }
                    // Otherwise the device receives a fixed JSON command whose action is
                    // stream_start.
                    gateway.publishCommand(deviceId, "{\"action\":\"stream_start\"}");
                }
            );
            // renewLeases is handed to the gateway as a connection listener, which ties lease
            // renewal to the gateway's connection events.
            gateway.addConnectionListener(service::renewLeases);
            // Each time this factory runs, it installs a named shutdown hook that calls close. JVM
            // shutdown hooks run in no guaranteed order relative to each other, including the
            // handler's hook below.
            Runtime.getRuntime().addShutdownHook(new Thread(
                service::close, "timelapse-shutdown"));
            return service;
        });
        // The timelapse handler needs both the timelapse service and the gateway, and it also
        // registers its own close as a shutdown hook.
        registry.register(TimelapseHandler.class, () -> {
            TimelapseHandler handler = new TimelapseHandler(
                registry.get(TimelapseService.class),
                registry.get(MqttDeviceGateway.class));
            Runtime.getRuntime().addShutdownHook(new Thread(
                handler::close, "timelapse-handler-shutdown"));
            return handler;
        });

        // 注册处理与流服务
        registry.register(GcodeProcessingService.class, GcodeProcessingService::new);
        registry.register(BatchGcodeService.class, BatchGcodeService::new);
        registry.register(GCodeAutoLevelingService.class, GCodeAutoLevelingService::new);
        registry.register(CameraStreamService.class, CameraStreamService::new);
        registry.register(H264StreamService.class, H264StreamService::new);
        // Recording is built on the camera stream service, so CameraStreamService must be
        // resolvable when this factory runs.
        registry.register(CarvingVideoRecordingService.class, () -> {
            CameraStreamService cameraService = registry.get(CameraStreamService.class);
            return new CarvingVideoRecordingService(cameraService);
        });

        // 注册探针与任务服务
        registry.register(ProbeService.class, () -> {
            // IBackendAPI has no registration in this method; this factory and several below only
            // read it from the registry.
            IBackendAPI backendAPI = registry.get(IBackendAPI.class);
            return new ProbeService(backendAPI);
        });
        registry.register(AutoToolChangePreparationService.class, () -> {
            IBackendAPI backendAPI = registry.get(IBackendAPI.class);
            return new AutoToolChangePreparationService(backendAPI);
        });
        registry.register(StatusMonitorService.class, () -> {
            IBackendAPI backendAPI = registry.get(IBackendAPI.class);
            SocketCNCController cncController = registry.get(SocketCNCController.class);
            return new StatusMonitorService(backendAPI, cncController);
        });
        // The coordinator combines the backend API with the probe service, and the probe service
        // itself also needs the backend API.
        registry.register(AutoLevelingCoordinator.class, () -> {
            IBackendAPI backendAPI = registry.get(IBackendAPI.class);
            ProbeService probeService = registry.get(ProbeService.class);
            return new AutoLevelingCoordinator(backendAPI, probeService);
        });
        // Device control takes five collaborators: backend API, status monitor, CNC controller,
        // auto-leveling coordinator and MQTT gateway.
        registry.register(DeviceControlService.class, () -> {
            IBackendAPI backendAPI = registry.get(IBackendAPI.class);
            StatusMonitorService statusMonitor = registry.get(StatusMonitorService.class);
            SocketCNCController cncController = registry.get(SocketCNCController.class);
            AutoLevelingCoordinator coordinator = registry.get(AutoLevelingCoordinator.class);
            MqttDeviceGateway mqttGateway = registry.get(MqttDeviceGateway.class);
            return new DeviceControlService(backendAPI, statusMonitor, cncController, coordinator, mqttGateway);
        });
        registry.register(CarveCancelCoordinator.class, CarveCancelCoordinator::new);
        // The carving task factory resolves seven collaborators, among them both camera streaming
        // services and the cancel coordinator.
        registry.register(CarvingTaskService.class, () -> {
            IBackendAPI backendAPI = registry.get(IBackendAPI.class);
            SocketCNCController cncController = registry.get(SocketCNCController.class);
            StatusMonitorService statusMonitor = registry.get(StatusMonitorService.class);
            CarvingVideoRecordingService videoRecording = registry.get(CarvingVideoRecordingService.class);
            CameraStreamService cameraStream = registry.get(CameraStreamService.class);
            H264StreamService h264Stream = registry.get(H264StreamService.class);
            CarveCancelCoordinator carveCancelCoordinator = registry.get(CarveCancelCoordinator.class);
            return new CarvingTaskService(backendAPI, cncController, statusMonitor, videoRecording, cameraStream, h264Stream, carveCancelCoordinator);
        });
        // SVG processing reuses the G-code auto-leveling service together with the auto-leveling
        // coordinator.
        registry.register(SVGProcessingService.class, () -> {
            GCodeAutoLevelingService autoLevelingService = registry.get(GCodeAutoLevelingService.class);
            AutoLevelingCoordinator coordinator = registry.get(AutoLevelingCoordinator.class);
            return new SVGProcessingService(autoLevelingService, coordinator);
        });

        // 注册固件升级服务
        registry.register(FirmwareUpgradeService.class, FirmwareUpgradeService::new);

        // 注册文件处理协调器
        registry.register(FileProcessingCoordinator.class, () -> {
            // File processing routes work through the auto-leveling coordinator and the firmware
            // upgrade service.
            AutoLevelingCoordinator coordinator = registry.get(AutoLevelingCoordinator.class);
            FirmwareUpgradeService firmwareUpgrade = registry.get(FirmwareUpgradeService.class);
            return new FileProcessingCoordinator(coordinator, firmwareUpgrade);
        });

        // 注册 WebSocket 协议处理器
        registry.register(WebSocketServerHandler.class, () -> {
            // The fourteen arguments are positional, so any reordering of the handler
            // constructor's parameters has to be mirrored here.
            WebSocketServerHandler handler = new WebSocketServerHandler(
                registry.get(IBackendAPI.class),
                registry.get(DeviceControlService.class),
                registry.get(FileProcessingCoordinator.class),
                registry.get(StatusMonitorService.class),
                registry.get(CarvingTaskService.class),
                registry.get(BatchGcodeService.class),
                registry.get(SocketCNCController.class),
                registry.get(AutoLevelingCoordinator.class),
                registry.get(CameraStreamService.class),
                registry.get(CarvingVideoRecordingService.class),
                registry.get(H264StreamService.class),
                registry.get(FirmwareUpgradeService.class),
                registry.get(CarveCancelCoordinator.class),
                registry.get(MqttDeviceGateway.class)
            );
            // Timelapse commands are attached after construction. The handler is returned only
            // after the timelapse handler has been resolved, which in turn resolves the timelapse
            // service and gateway.
            handler.registerTimelapseCommands(registry.get(TimelapseHandler.class));
            return handler;
        });

        logger.info("Driver services configured: {} services registered", 17);
    }

    /**
     * Returns the constant 10; the value is not used inside this class.
     */
    @Override
    public int priority() {
        return 10;
    }

    /**
     * Returns a fixed module name that matches the class's simple name.
     */
    @Override
    public String name() {
        return "DriverServiceModule";
    }
}

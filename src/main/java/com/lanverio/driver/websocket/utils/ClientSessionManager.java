/*
 * Keeps process-wide registries of websocket client sessions and tracks which session holds CNC
 * control. One map is keyed by Netty channel and holds live connections, and the other is keyed by
 * user id and outlives disconnects. getSession lazily creates the per-channel session, and
 * registerUserSession then binds it to a user and carries over file, resume, batch, task and
 * tool-change state from that user's previous session. removeSession drops only the channel entry,
 * which is what lets a reconnecting user recover that state and CNC control.
 */
package com.lanverio.driver.websocket.utils;

import com.lanverio.driver.websocket.model.ClientSession;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionManager {
    private static final Logger logger = LoggerFactory.getLogger(ClientSessionManager.class);
    /**
     * Live connections only; removeSession deletes entries here.
     */
    private static final Map<Channel, ClientSession> sessions = new ConcurrentHashMap<>();
    /**
     * Last session registered for each user. Nothing in this class removes entries, so it keeps
     * the state of disconnected users for restoration.
     */
    private static final Map<String, ClientSession> sessionsByUserId = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent creates and logs at most one session per channel, even under concurrent
     * calls; later calls return the same object.
     */
    public static ClientSession getSession(Channel channel) {
        return sessions.computeIfAbsent(channel, ch -> {
            logger.info("Creating new session for channel: {}", ch.id());
            return new ClientSession(ch);
        });
    }

    /**
     * Linear scan of live sessions that returns the first match. A null userId never matches, and
     * a user whose channel was removed yields null even though the user map still holds them.
     */
    public static Channel getChannelByUserId(String userId) {
        for (ClientSession session : sessions.values()) {
            if (session.getUserId() != null && session.getUserId().equals(userId)) {
                return session.getChannel();
            }
        }
        return null;
    }

    /**
     * Returns the map's values view rather than a copy, so it reflects later additions and
     * removals.
     */
    public static Collection<ClientSession> getAllSessions() {
        return sessions.values();
    }

    /**
     * Skips channels that are null or inactive and builds a new list on each call.
     */
    public static List<ChannelHandlerContext> getAllActiveContexts() {
        List<ChannelHandlerContext> contexts = new ArrayList<>();
        for (ClientSession session : sessions.values()) {
            Channel channel = session.getChannel();
            if (channel != null && channel.isActive()) {
                // 获取与该Channel关联的ChannelHandlerContext
                ChannelHandlerContext ctx = channel.pipeline().lastContext();
                contexts.add(ctx);
            }
        }
        return contexts;
    }

    /**
     * Reads the previous session before the put below replaces it, so the copies take the old
     * state. When the same channel registers again, the old session is this one and the copies
     * change nothing. CNC controlling and connected are restored only if the old session was
     * controlling.
     */
    public static void registerUserSession(Channel channel, String userId, Integer connectionType) {
        ClientSession session = getSession(channel);
        session.setUserId(userId);
        session.setConnectionType(connectionType);

        ClientSession oldSession = sessionsByUserId.get(userId);
        boolean wasCncController = oldSession != null && oldSession.isCncControlling();

        if (wasCncController) {
            session.setCncControlling(true);
            session.setCncConnected(true);
            logger.info("User {} reconnected and CNC control restored", userId);
        }

        if (oldSession != null) {
            session.setCurrentFile(oldSession.getCurrentFile());
            session.setCurrentFileKind(oldSession.getCurrentFileKind());
            session.setActiveFileType(oldSession.getActiveFileType());
            session.setResumeFile(oldSession.getResumeFile());
            session.setResumeFileType(oldSession.getResumeFileType());
            session.setResumeAckLine(oldSession.getResumeAckLine());
            session.setCheckpointCoordinatesRestored(oldSession.isCheckpointCoordinatesRestored());
            session.setCurrentBatchId(oldSession.getCurrentBatchId());
            session.setMergedBatchId(oldSession.getMergedBatchId());
            session.setTaskId(oldSession.getTaskId());
            session.setDeviceId(oldSession.getDeviceId());
            session.setFinishingFile(oldSession.getFinishingFile());
            session.setRoughingGcodeFile(oldSession.getRoughingGcodeFile());
            session.setFinishingGcodeFile(oldSession.getFinishingGcodeFile());
            session.setAutoToolChangeInProgress(oldSession.isAutoToolChangeInProgress());
            session.setAutoToolChangeContext(oldSession.getAutoToolChangeContext());
            session.setToolChangeConfig(oldSession.getToolChangeConfig());
        }

        // Replaces the mapping even when the old session belongs to another channel; that session
        // stays in the channel map.
        sessionsByUserId.put(userId, session);
        logger.info("Registered user session: {}, CNC controlling: {}", userId, wasCncController);
    }

    /**
     * Returns false when the channel had no session. The user mapping is left in place, which is
     * what lets registerUserSession restore state; the inner check only decides whether to log
     * that.
     */
    public static boolean removeSession(Channel channel) {
        ClientSession session = sessions.remove(channel);
        if (session != null) {
            String userId = session.getUserId();
            if (userId != null) {
                ClientSession mappedSession = sessionsByUserId.get(userId);
                if (mappedSession != null && mappedSession.getChannel() == channel) {
                    logger.info("User session disconnected but mapping preserved for userId: {}", userId);
                }
            }
            logger.info("Session removed for channel: {}", channel.id());
            return true;
        }
        return false;
    }

    /**
     * Looks only at live sessions and returns the first flagged one. If several are flagged, the
     * choice follows the map's iteration order, which is unspecified.
     */
    public static ClientSession getCurrentCncController() {
        return sessions.values().stream()
                .filter(ClientSession::isCncControlling)
                .findFirst()
                .orElse(null);
    }

    public static Channel getCurrentCncControllerChannel() {
        ClientSession controller = getCurrentCncController();
        return controller != null ? controller.getChannel() : null;
    }

    /**
     * A session that is still mapped but whose channel was removed can be made controller and
     * return true, yet getCurrentCncController will not find it because it scans live sessions
     * only.
     */
    public static boolean setCncController(String userId) {
        // Clears the flag on every live and user-mapped session first. A false return therefore
        // leaves no live controller. The target must have cncConnected set to take control.
        sessions.values().forEach(s -> s.setCncControlling(false));
        sessionsByUserId.values().forEach(s -> s.setCncControlling(false));

        ClientSession session = sessionsByUserId.get(userId);
        if (session != null && session.isCncConnected()) {
            session.setCncControlling(true);
            logger.info("CNC control transferred to user: {}", userId);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the user's mapped session is controlling. Clearing cncConnected as well
     * means setCncController refuses this user until that flag is set again.
     */
    public static void clearCncController(String userId) {
        ClientSession session = sessionsByUserId.get(userId);
        if (session != null && session.isCncControlling()) {
            session.setCncControlling(false);
            session.setCncConnected(false);
            logger.info("User {} released CNC control", userId);
        }
    }

    /**
     * Builds a new map on each call. hasController is always present, and the other three keys
     * appear only when a live controller exists; controllerChannel holds Netty's short channel id
     * text.
     */
    public static Map<String, Object> getCncStatus() {
        ClientSession controller = getCurrentCncController();
        Map<String, Object> status = new HashMap<>();
        if (controller != null) {
            status.put("hasController", true);
            status.put("controllerId", controller.getUserId());
            status.put("controllerChannel", controller.getChannel().id().asShortText());
            status.put("lastActivity", controller.getLastCncActivity());
        } else {
            status.put("hasController", false);
        }
        return status;
    }
}

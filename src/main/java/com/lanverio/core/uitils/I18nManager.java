/*
 * Looks up English message patterns by key and fills in their arguments with MessageFormat.
 */
package com.lanverio.core.uitils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

/**
 * 简单的消息文本管理（内置英文文本，MessageFormat 填充参数）
 */
public final class I18nManager {

    private static final I18nManager INSTANCE = new I18nManager();

    private static final Map<String, String> MESSAGES = Map.of(
            "IMAGE.CONVERT.FAILED", "Image conversion failed: {0}"
    );

    private I18nManager() {
    }

    public static I18nManager getInstance() {
        return INSTANCE;
    }

    /**
     * 按 key 取消息并填充参数；未知 key 原样返回
     */
    public String getMessage(String key, Object... args) {
        String pattern = MESSAGES.get(key);
        if (pattern == null) {
            // An unknown key comes back unchanged, so callers always get printable text.
            return key;
        }
        if (args == null || args.length == 0) {
            // A null or empty argument list still goes through MessageFormat, so quoting in the
            // pattern is applied and '{0}' is left in place.
            return new MessageFormat(pattern, Locale.ROOT).format(new Object[0]);
        }
        return new MessageFormat(pattern, Locale.ROOT).format(args);
    }
}

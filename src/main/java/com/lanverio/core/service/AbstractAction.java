/*
 * Base for request models. Each subclass passes its fixed Action to the constructor, and Jackson
 * skips any JSON keys the subclass does not declare.
 */
package com.lanverio.core.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanverio.core.enums.Action;

/**
 * Base of the request models that Jackson binds from a whole client message. Fields a model does
 * not declare (the envelope's own keys) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractAction {
    private final Action action;

    protected AbstractAction(Action action) {
        this.action = action;
    }
}

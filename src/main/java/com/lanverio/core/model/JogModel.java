/*
 * Carries one jog request decoded from JSON: a direction, a step size, a feed rate and a
 * connection type, plus an action that is passed to AbstractAction. Every field is final and set
 * only through the @JsonCreator constructor, so a decoded request cannot change afterwards.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanverio.core.enums.Action;
import com.lanverio.core.enums.Direction;
import com.lanverio.core.enums.StepSize;
import com.lanverio.core.service.AbstractAction;

public class JogModel extends AbstractAction {
    @JsonProperty("direction")
    private final Direction direction;

    @JsonProperty("size")
    private final StepSize size;

    @JsonProperty("feedRate")
    private final int feedRate;

    /**
     * Reaches JSON only through this field annotation, because no getter returns it.
     */
    @JsonProperty("connectionType")
    private final int connectionType;

    /**
     * Jackson builds the object through this constructor, matching each parameter to the JSON key
     * of the same name. With Jackson's default settings, a missing feedRate or connectionType
     * arrives as 0.
     */
    @JsonCreator
    public JogModel(@JsonProperty("direction") Direction direction,
                    @JsonProperty("size") StepSize size,
                    @JsonProperty("action") Action action,
                    @JsonProperty("feedRate") int feedRate,
                    @JsonProperty("connectionType") int connectionType) {
        super(action);
        this.direction = direction;
        this.size = size;
        this.feedRate = feedRate;
        this.connectionType = connectionType;
    }

    public Direction getDirection() {
        return direction;
    }

    public StepSize getSize() {
        return size;
    }

    public int getFeedRate() {
        return feedRate;
    }
}

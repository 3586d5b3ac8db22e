package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command to the backend, sent as JSON to "backend.command.hmip".
 */
public interface ICommandDTO {

    /**
     * The implementations here build a new object on each call, so the result can be changed
     * without touching the command.
     */
    JsonObject toJson();
}

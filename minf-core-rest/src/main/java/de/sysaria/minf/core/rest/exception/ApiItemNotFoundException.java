/*
 * Answers with HTTP 404 and keeps the item type and id; e.g. ("item", "missing") gives "Item of
 * type item with id missing not found".
 */
package de.sysaria.minf.core.rest.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
@Getter
public class ApiItemNotFoundException extends ApiRuntimeException {

    private static final long serialVersionUID = 4395581735526370432L;
    private final String itemType;
    private final String id;

    public ApiItemNotFoundException(String itemType, String id) {
        super(String.format("Item of type %s with id %s not found", itemType, id));
        this.itemType = itemType;
        this.id = id;
    }
}

package de.sysaria.minf.registry.view.debug;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Offered to every view as _modelDumper, so templates can print a model value while debugging.
 */
@Component
public class ModelDumper {

    @Autowired
    private ObjectMapper jsonMapper;

    /**
     * The value as indented JSON, or the serialization error's message.
     */
    public String dump(Object o) {
        try {
            return jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } catch (JsonProcessingException e) {
            return e.getMessage();
        }
    }
}

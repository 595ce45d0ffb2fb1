// Stand-in for the maker's base framework (com.melnelor.bdf), which no registry serves: only the
// members this project calls. Answers are JSON strings holding a success flag and the data.
package com.melnelor.bdf.base.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class BaseController {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected String success() {
        return success(null);
    }

    protected String success(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("data", data);
        try {
            return MAPPER.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Parses the raw string as a JSON object once, in the constructor, and serves the class name and
 * the remaining entries from that parsed map.
 */
package kd.tmc.fpm.business.service.rpc.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JsonParam extends AbstractParam {
    
    public static final String CLASS_NAME_KEY = "className";
    private Map<String, String> jsonMap;

    public JsonParam(String paramStringVal) {
        super(paramStringVal);
        jsonMap = SerializationUtils.fromJsonString(paramStringVal, Map.class);
    }

    @Override
    public String getUpgradeClassName() {
        // Returns null when the JSON has no className key.
        return jsonMap.get(CLASS_NAME_KEY);
    }

    @Override
    public Map<String, String> getUpgradeParamMap() {
        // Copies the map before removing the key, so the parsed map stays intact across calls.
        Map<String, String> params = new HashMap<>(jsonMap);
        params.remove(CLASS_NAME_KEY);
        return params;
    }
}

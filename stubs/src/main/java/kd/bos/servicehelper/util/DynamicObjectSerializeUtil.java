package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's object serializer: objects as JSON text, one JSON object per
 * object with its property values by name (references as their id, entries as arrays).
 */
public class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        if (dataEntities != null) {
            for (Object o : dataEntities) {
                array.add(o instanceof DynamicObject ? toJson((DynamicObject) o) : o);
            }
        }
        return JSON.toJSONString(array);
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) p.getValue(obj)) {
                    rows.add(toJson(row));
                }
                json.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                json.put(p.getName(), ((DynamicComplexProperty) p).getRefId(obj));
            } else {
                Object v = obj.getValueByOrdinal(p.getOrdinal());
                if (v instanceof ILocaleString) {
                    v = ((ILocaleString) v).getLocaleValue();
                } else if (v instanceof BigDecimal) {
                    v = ((BigDecimal) v).toPlainString();
                } else if (v instanceof Date) {
                    v = ((Date) v).getTime();
                }
                json.put(p.getName(), v);
            }
        }
        return json;
    }
}

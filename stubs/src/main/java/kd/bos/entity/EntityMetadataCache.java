package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's metadata cache: the entity types by name, read once from the
 * metadata resource files.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null) {
            throw new KDBizException("entity name is empty");
        }
        MainEntityType type = TYPES.get(entityName);
        if (type != null) {
            return type;
        }
        synchronized (TYPES) {
            type = TYPES.get(entityName);
            if (type == null) {
                type = EntityMetadataLoader.load(entityName);
                if (type == null) {
                    throw new KDBizException(String.format("实体%s的元数据不存在(metadata/%s.json)", entityName, entityName));
                }
                TYPES.put(entityName, type);
            }
            return type;
        }
    }

    /**
     * The table definition with the given id (the table ids of bill link rows), read from the
     * stored rows of the host entity "botp_tabledefine"; null when there is none.
     */
    public static TableDefine loadTableDefine(Long tableId) {
        if (tableId == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("botp_tabledefine", "entitynumber",
                new QFilter[]{new QFilter("id", "=", tableId)});
        return row == null ? null : new TableDefine(row.getString("entitynumber"));
    }
}

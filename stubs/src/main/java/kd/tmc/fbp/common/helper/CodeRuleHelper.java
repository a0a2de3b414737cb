package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the treasury base library's code rule helper: gives the next number of an
 * entity's bills, "ENTITY-yyyyMMdd-000001" style (entity number upper-cased without its app
 * prefix), counting per entity and day and skipping numbers already stored in the entity's
 * bill number field ("billno", else "number").
 */
public class CodeRuleHelper {

    private static final Map<String, Long> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleHelper() {
    }

    public static synchronized String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultValue) {
        String field = "number";
        if (dataEntity != null && dataEntity.getDataEntityType().getProperties().containsKey("billno")) {
            field = "billno";
        }
        String name = entityName.contains("_") ? entityName.substring(entityName.indexOf('_') + 1) : entityName;
        String prefix = name.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        String number;
        do {
            long next = SEQUENCES.merge(prefix, 1L, Long::sum);
            number = prefix + String.format("%06d", next);
        } while (QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter(field, "=", number)}));
        return number;
    }
}

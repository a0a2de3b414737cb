/*
 * Flattens bills into plain rows that hold only the requested properties. getEntryNameIfHas checks
 * the requested names against the bill's entity metadata to find whether one entry is involved.
 * toPlainDynamicObjectCollection then builds a runtime type with one nullable Object property per
 * name and fills one row per bill, or one row per entry line in entry mode.
 * getEntryPropertyWithOutEntryName strips an entry prefix from a single name.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DynamicObjectUtils {

    /**
     * Returns an empty list for null or empty input. In entry mode a bill with no entry lines adds
     * no rows, and head fields are repeated on every entry row of their bill.
     */
    public static List<DynamicObject> toPlainDynamicObjectCollection(DynamicObject[] selectBills, Set<String> needProps) {
        if (EmptyUtil.isEmpty(selectBills)) {
            return Collections.emptyList();
        }

        // The entry name and the row type come from the first bill alone, so every bill is
        // expected to share its entity type.
        DynamicObject sb = selectBills[0];
        String mappingEntryNumber = getEntryNameIfHas(sb, needProps);
        boolean isBillHead = EmptyUtil.isEmpty(mappingEntryNumber);

        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        Map<String, Boolean> relations = new HashMap<>(16);
        for (String fieldName : needProps) {
            Class<?> propertyType = Object.class;
            // Entry-prefixed names lose their prefix so they match the entry line's own field
            // names. The entry id keeps its full name so it cannot collide with the bill's id.
            // Example with entry 'entry' and needProps {billno, entry.amount, entry.id}: the
            // properties are billno, amount and entry.id.
            String tureProp = fieldName;
            String entrySign = String.format("%s.", mappingEntryNumber);
            if (!isBillHead) {
                if (fieldName.equals(String.format("%s.id", mappingEntryNumber))) {
                    tureProp = fieldName;
                } else {
                    tureProp = fieldName.replace(entrySign, "");
                }
            }
            // True marks a head field, one with no entry prefix, so billno maps to true and amount
            // to false; the map is read only in entry mode.
            relations.put(tureProp, !fieldName.contains(entrySign));
            DynamicSimpleProperty property = new DynamicSimpleProperty(tureProp, propertyType, null);
            property.setEnableNull(true);
            dt.registerSimpleProperty(property);
        }
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        for (DynamicObject selectBill : selectBills) {
            if (isBillHead) {
                DynamicObject obj = new DynamicObject(dt, true);
                obj.beginInit();
                for (int i = 0; i < properties.length; i++) {
                    DynamicSimpleProperty simplePropertie = properties[i];
                    String name = simplePropertie.getName();
                    // Head mode copies stored values as they are; localized values are unwrapped
                    // only in entry mode.
                    properties[i].setValueFast(obj, selectBill.get(name));
                }
                obj.endInit();
                ret.add(obj);
            } else {
                DynamicObjectCollection entrys = selectBill.getDynamicObjectCollection(mappingEntryNumber);
                for (DynamicObject entry : entrys) {
                    DynamicObject obj = new DynamicObject(dt, true);
                    obj.beginInit();
                    for (int i = 0; i < properties.length; i++) {
                        DynamicSimpleProperty simplePropertie = properties[i];
                        String name = simplePropertie.getName();
                        Boolean isHeadProp = relations.get(name);
                        Object value = null;
                        if (isHeadProp) {
                            value = selectBill.get(name);
                        } else {
                            // The entry.id property is filled from the entry line's own id field,
                            // because entry.id is not a field of the line.
                            if (name.equals(String.format("%s.id", mappingEntryNumber))) {
                                name = "id";
                            }
                            value = entry.get(name);
                        }
                        if (value instanceof OrmLocaleValue) {
                            value = ((OrmLocaleValue) value).getLocaleValue();
                        }
                        simplePropertie.setValueFast(obj, value);
                    }
                    obj.endInit();
                    ret.add(obj);
                }
            }
        }
        return new ArrayList<>(ret);
    }


    public static String getEntryNameIfHas(DynamicObject selectBill, Set<String> needProps) {
        MainEntityType mainEntityType = (MainEntityType) selectBill.getDataEntityType();
        Set<String> entryNames = mainEntityType.getAllEntities().keySet();
        // Keeps the text before the first dot of each trimmed name only if it names an entity of
        // the bill's type; for example 'entry.amount' yields 'entry'.
        List<String> entryNameList = needProps.stream().filter(Objects::nonNull).map(String::trim).map(prop -> prop.split("\\.")).map(item -> item[0]).map(String::trim).filter(entryNames::contains).distinct().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(entryNameList)) {
            return "";
        }
        // The count is of distinct entries. Properties from more than one entry throw here.
        if (entryNameList.size() > 1) {
            throw new KDBizException("too many entries");
        }
        return entryNameList.get(0);
    }

    /**
     * String.replace removes every occurrence of the prefix, not only the leading one. ('entry',
     * 'entry.amount') gives 'amount', and a name without the prefix comes back unchanged.
     */
    public static String getEntryPropertyWithOutEntryName(String entryName, String propertyName) {
        String entryNameAddSplit = entryName + ".";
        if (propertyName.startsWith(entryNameAddSplit)) {
            return propertyName.replace(entryNameAddSplit, "");
        }
        return propertyName;
    }
}

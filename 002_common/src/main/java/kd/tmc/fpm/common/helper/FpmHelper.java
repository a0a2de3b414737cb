/*
 * Helps inspect query filters and entity metadata. getQFilterByKey flattens each top-level QFilter
 * and all its nested filters through the recursive getAllQFilter, then returns the first whose
 * property equals the key, or null if none does. getEntryPropertyS lists an entry's filterable
 * fields as entry.field names.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.orm.query.QFilter;

/**
 * @description: 过滤条件与实体属性帮助类
 */
public class FpmHelper {

    //在过滤条件（含嵌套条件）中查找指定属性的第一个条件
    public static QFilter getQFilterByKey(List<QFilter> qFilterList,String key) {
        for (QFilter qFilter : qFilterList) {
            List<QFilter> allDataList = new ArrayList<>(16);
            getAllQFilter(qFilter, allDataList);
            // Search order is the outer filters in list order and, within one, the filter itself
            // before its nested filters, so an outer match wins over a deeper one.
            Optional<QFilter> first = allDataList.stream().filter(item -> item.getProperty().equals(key)).findFirst();
            if(first.isPresent()){
                return first.get();
            }
        }

        return null;
    }

    /**
     * Pre-order walk: the filter is added before its nested filters are visited, so parents come
     * before children in the list.
     */
    private static void getAllQFilter(QFilter qFilter, List<QFilter> qFilterList) {
        qFilterList.add(qFilter);
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            getAllQFilter(filter, qFilterList);
        }
    }

    /***获取分录属性
     * @param dataEntityName
     * @param entry
     * @return
     */
    public static Set<String> getEntryPropertyS(String dataEntityName, String entry) {
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(dataEntityName);
        // Fields come from the entity's filterable fields, so only properties exposed for
        // filtering can appear.
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        Iterator fieldIterator = transFields.iterator();

        while(fieldIterator.hasNext()) {
            FilterField transField = (FilterField)fieldIterator.next();
            if (transField.getFullFieldName().startsWith(entry)) {
                String fieldName = transField.getFieldName();
                // Only the part of the field name before the first dot is kept, and the Set drops
                // repeats: entry "entryentity" with fields "org.name" and "org.number" yields the
                // single value "entryentity.org".
                dateFields.add(String.format("%s.%s", entry, fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName));
            }
        }
        return dateFields;
    }
}

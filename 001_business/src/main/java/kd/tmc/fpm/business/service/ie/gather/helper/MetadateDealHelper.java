/*
 * Reads bill metadata and query results for gathering. One method lists the names a bill exposes,
 * which are its entry names and head fields. Another picks the properties of a loaded bill that
 * match requested attributes. A third copies a query DataSet into flat DynamicObjects with the
 * link entity prefix stripped from property names, and returns a map from each requested attribute
 * to its flat property. The same renaming rule is applied to column names and to requested
 * attributes, so the two line up.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * @Desc 元数据解析（单据和明细）
 */
public class MetadateDealHelper {

    /**
     * 单据字段属性别名
     * @param mainEntityType 单据主实体
     * @return 字段属性别名
     */
    public static Set<String> collectBillAllProp(MainEntityType mainEntityType){
        Set<String> props = new HashSet<>(10);
        //处理层级实体
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entity : allEntities.entrySet()){
            EntityType entityType = entity.getValue();
            //过滤关联性质单据体：分录关联分录
            if(LinkEntryType.class.isInstance(entityType)){
                continue;
            }
            //分录实体加入属性集合
            if(EntryType.class.isInstance(entityType)){
                // For an entry only its key is added, not the fields inside it.
                props.add(entity.getKey());
            }
            //获取单据实体中字段名称
            if (BillEntityType.class.isInstance(entityType)){
                Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
                for (Map.Entry<String, IDataEntityProperty> dataEntityPropertyEntry : fieldMap.entrySet()){
                    props.add(dataEntityPropertyEntry.getKey());
                }
            }
        }
        return props;
    }

    /**
     * 从源单单据的字段属性中提前取出源单和单据体字段的属性关联
     * @param bill 源单数据包
     * @return Map<属性别名,属性对象>
     */
    public static Map<String, DynamicProperty> initFieldPropRelation(DynamicObject bill, Set<String> needAttrs){
        Map<String, DynamicProperty> fldProperties = new HashMap<>(16);
        if (fldProperties.isEmpty()){
            DynamicObjectType dType = bill.getDynamicObjectType();
            for (String prop : needAttrs){
                // Only the part before the first dot is looked up, so "entry.amount" resolves to
                // the property "entry" and several attributes of one entry collapse to one key.
                prop = prop.split("\\.")[0];
                if (dType.getProperty(prop) != null){
                    fldProperties.put(prop, dType.getProperty(prop));
                }
            }
        }
        // Thrown when none of the requested attributes matches a property of the bill, including
        // when needAttrs is empty.
        if (fldProperties.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("异常：源单单据属性集合为空", "MetadateDealHelper_0", "tmc-fpm-business"));
        }
        return fldProperties;
    }

    /**
     * 将扫描出来的数据集转成普通类型的DynamicObject
     * @param dataSet 数据集
     * @param attrs 查询字段集合
     * @param scheme 采集方案
     * @return 扁平类型的DynamicObject
     */
    public static Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> toPlainDynamicObject(DataSet dataSet, Set<String> attrs, IntelligentGatherScheme scheme){
        DynamicObjectCollection ret = null;
        Map<String, DynamicProperty> filterProperties = new HashMap<>(16);
        try{
            RowMeta rowMeta = dataSet.getRowMeta();
            DynamicObjectType objectType = new DynamicObjectType("PlainObject");
            int fieldCount = rowMeta.getFieldCount();
            for(int i=0; i < fieldCount; i++){
                Field field = rowMeta.getField(i);
                String fieldName = field.getAlias();
                // An empty alias, or one already registered, gets a positional name such as
                // "Property3" so each column still gets its own property.
                if(fieldName.isEmpty() || objectType.getProperties().containsKey(fieldName)){
                    fieldName = "Property" + i;
                }
                Class<?> propertyType = field.getDataType().getJavaType();
                //将单据体id字段特殊处理一下
                if(String.format("%s.%s", scheme.getLinkEntity(), "id").equals(fieldName)){
                    fieldName = "entryid";
                } else {
                    fieldName = fieldName.replace(String.format("%s.", scheme.getLinkEntity()), "");
                }
                DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
                property.setEnableNull(field.isNullable());
                objectType.registerSimpleProperty(property);
            }
            // The array holds properties in registration order, which is the column order, so
            // properties[i] receives row.get(i).
            DynamicSimpleProperty[] properties = objectType.getProperties().toArray(new DynamicSimpleProperty[0]);
            ret = new DynamicObjectCollection(objectType, null);
            Iterator<Row> rowIter = dataSet.iterator();
            while (rowIter.hasNext()){
                DynamicObject obj = new DynamicObject(objectType, true);
                // Values are written with setValueFast between beginInit and endInit, loading each
                // row as initial data.
                obj.beginInit();
                Row row = rowIter.next();
                for (int i = 0; i < properties.length; i++){
                    properties[i].setValueFast(obj, row.get(i));
                }
                obj.endInit();
                ret.add(obj);
            }
            // Runs only when at least one row was read; with an empty DataSet the property map
            // stays empty and an empty collection is returned.
            Optional.ofNullable(ret).filter(o -> !o.isEmpty()).ifPresent(doc -> {
                DynamicObjectType dType = doc.getDynamicObjectType();
                attrs.forEach(elem -> {
                    String tureProp = elem;
                    //将单据体id字段特殊处理一下
                    if(String.format("%s.id", scheme.getLinkEntity()).equals(elem)){
                        tureProp = "entryid";
                    } else {
                        tureProp = elem.replace(String.format("%s.", scheme.getLinkEntity()), "");
                    }
                    filterProperties.put(tureProp, dType.getProperty(tureProp));
                });
                // All rows share one type object, so this renames that single type to the source
                // bill sign.
                doc.forEach(o -> o.getDynamicObjectType().setName(scheme.getSourceBill()));
            });
        }finally {
            // The DataSet is closed even when reading fails.
            dataSet.close();
      }
      return Tuple.create(ret, filterProperties);
    }
}

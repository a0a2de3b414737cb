/*
 * Helpers for the kd.bos algo DataSet. closeDataSet releases datasets. The field-list methods
 * build a comma-separated select list from a dataset's row meta, leaving out the fields named as
 * filters and optionally giving dotted names a dot-free alias. createRow builds an in-memory
 * dataset from rows of values.
 */
package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSetUtil {

    private static Log logger = LogFactory.getLog(DataSetUtil.class);



    public static final String COLUMN_SEPARATOR = ",";

    public static final String ALIAS_SEPARATOR = ".";

    /**
     * 关闭数据集
     * @param dataSets 需要关闭的数据集
     */
    public static void closeDataSet(DataSet... dataSets) {
        // A null varargs array and null elements are both skipped.
        if (Objects.isNull(dataSets)) {
            return;
        }
        for (DataSet dataSet : dataSets) {
            if (Objects.isNull(dataSet)) {
                continue;
            }
            try {
                dataSet.close();
            } catch (Exception e) {
                logger.error(e);
            } finally {
                if (Objects.nonNull(dataSet)) {
                    dataSet = null;
                }
            }
        }
    }


    /**
     * 获取字段列的字符串
     * @param dataSet 结果集
     * @param filters 需要过滤的字段
     * @return 字段字符串
     */
    public static String getSelectFields(DataSet dataSet, String... filters) {
        return getSelectFieldsIfConvertAlias(dataSet, false, filters);
    }

    /**
     * 获取字段列的字符串
     * @param dataSet 结果集
     * @param filters 需要过滤的字段
     * @return 字段字符串
     */
    public static String getSelectFieldsIfConvertAlias(DataSet dataSet, boolean convertAlias, String... filters) {
        Field[] fields = dataSet.getRowMeta().getFields();
        // A null filters array means no field is excluded.
        Set<String> filterSet = Objects.isNull(filters) ? new HashSet<>(2) : Arrays.stream(filters).collect(Collectors.toSet());
        List<String> collect = Arrays.stream(fields).map(Field::getName)
                        .filter(name -> !filterSet.contains(name))
                        .map(name -> convertAlias ? getSelectFieldAlias(name) : name).collect(Collectors.toList());
        return String.join(COLUMN_SEPARATOR, collect);
    }

    /**
     * 查询字段使用，需要进行转化，如将 table.id 转化成 table.id tableid
     */
    public static String getSelectFieldAlias(String name) {
        return getSelectFieldAlias(name, true);
    }

    /**
     * 获取查询字段也可用作分组字段的别名
     */
    public static String getSelectFieldAlias(String name, boolean isSelect) {
        if (!name.contains(ALIAS_SEPARATOR)) {
            return name;
        }
        // Every dot is removed, so "a.b.c" becomes "abc"; with isSelect false only that alias is
        // returned, for use as a group-by field.
        String alias = name.replace(ALIAS_SEPARATOR, "");
        return isSelect ? name + " " + alias : alias;
    }

    /**
     * Each Object[] in values is one row whose entries line up with fieldNames and dataTypes; the
     * returned dataset can be released with closeDataSet.
     */
    public static DataSet createRow(String className, String[] fieldNames, DataType[] dataTypes, Collection<Object[]> values) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, values);
        DataSet dataSet = Algo.create(className).createDataSet(new Input[]{inputs});
        return dataSet;
    }

}

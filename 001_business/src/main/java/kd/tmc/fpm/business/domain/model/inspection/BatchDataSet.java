/*
 * Wraps a platform DataSet so rows can be pulled in fixed-size batches and converted into objects
 * of the given class, keeping only one batch in memory at a time. Callers loop on hasNext and
 * getBatchData, and then close the wrapper, for example with try-with-resources, to release the
 * underlying data set.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.utils.DataSetUtil;

public class BatchDataSet<T> implements AutoCloseable {
    /**当前数据集对象*/
    private DataSet dataSet;

    /**批大小*/
    private int batchSize;
    /**实体对象*/
    private Class<T> clazz;

    /**
     * With no data set, hasNext is false and getBatchData returns an empty list until setDataSet
     * is called.
     */
    public BatchDataSet(Class<T> clazz) {
        this(clazz, null);
    }

    public BatchDataSet(Class<T> clazz, DataSet dataSet) {
        // Default batch size is 1000 rows.
        this(clazz, dataSet, 1000);
    }

    public BatchDataSet(Class<T> clazz, DataSet dataSet, int batchSize) {
        this.dataSet = dataSet;
        this.batchSize = batchSize;
        this.clazz = clazz;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }


    @Override
    public void close() {
        DataSetUtil.closeDataSet(dataSet);
    }

    /**
     * 获取当前批数据
     * @return
     */
    public List<T> getBatchData(){
        // 分批读取数据集，不将全部数据一次读入内存
        if(Objects.isNull(dataSet)) {
            return Collections.emptyList();
        }

        List<T> rowList = new ArrayList<>(batchSize);
        // Stops at batchSize rows or when the data set runs out, so the last batch may be shorter:
        // with 2500 rows and size 1000 the batches hold 1000, 1000 and 500.
        for(int i =0; i < batchSize && dataSet.hasNext(); i++){
            Row row = dataSet.next();
            rowList.add(ConverterUtils.convert(clazz, row));
        }
        return rowList;
    }

    /**
     * 是否还有下一个
     * @return
     */
    public boolean hasNext() {
        return Objects.nonNull(dataSet) && dataSet.hasNext();
    }
}

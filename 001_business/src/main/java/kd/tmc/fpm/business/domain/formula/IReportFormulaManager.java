/*
 * Contract for applying changed data and returning the data recomputed as a result; findEffectData
 * returns null by default.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.List;

public interface IReportFormulaManager<T> {

    List<T> updateData(T data);

    List<T> updateData(List<T> dataList);

    default List<T> findEffectData(List<T> sourceDataList){
        return null;
    }
}

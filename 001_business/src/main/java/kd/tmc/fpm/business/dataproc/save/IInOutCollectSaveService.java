/*
 * Declares one operation that saves or updates report relations for target reports.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;

/**
 * 报告关联关系数据处理
 */
public interface IInOutCollectSaveService {

    void saveOrUpdateReportRelation(List<Long> targetReportIds, DataSaveResult saveResult);
}

/*
 * Finds related report data through a query index of ReportData keyed by Long. One method returns
 * the rows for a given row and a set of control basis details, and the other returns a single
 * parent row given the current and parent ids.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * @Description 报表匹配服务
 */
public interface IReportDataMatchService {

    List<ReportData> getMustDimensionReportData(ReportData reportData, QueryIndexInfo<Long, ReportData> queryIndexInfo, Set<ControlStrategyDetail.DetailControlBasis> detailControlBases);

    ReportData getParentReportData(ReportData reportData, QueryIndexInfo<Long, ReportData> queryIndexInfo, Long currId, Long parentId);
}

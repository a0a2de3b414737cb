/*
 * Loads report data for a load DTO under a fund plan system, and looks up the source ids used by
 * smart get for a query parameter; both results come in FpmOperateResult.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;

public interface IReportDataBizService {


    /**
     * load report data of the report
     *
     * @param loadDto loadDto
     * @return ReportData report data
     */
    FpmOperateResult<List<ReportData>> loadReportData(RDBizLoadDto loadDto, FundPlanSystem fundPlanSystem);

    /**
     * Returns ids, not loaded records.
     */
    FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam sourceIdQueryParam);
}

/*
 * Loads limit records, execution records and execution detail records, all from one
 * LinkExecRecordParamDTO and wrapped in FpmOperateResult. The execution and detail lists each have
 * a before-load method that takes the same parameter and returns the same list type as its load
 * method.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IReportLinkExecRecordBizService {

    FpmOperateResult<List<LimitRecordDTO>> loadLimitRecords(LinkExecRecordParamDTO param);

    FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO param);

    FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO param);

    FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO param);

    FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO param);
}

/*
 * Single-method contract that loads limit records from a LinkExecRecordParamDTO.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;

public interface IReportLinkExecRecordManageController {

    void loadLimitRecords(LinkExecRecordParamDTO linkExecRecordParamDTO);
}

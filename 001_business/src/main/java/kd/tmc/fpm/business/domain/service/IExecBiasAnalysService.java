/*
 * Single-method service that takes a report and a list of ids for execution bias analysis.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * @Description 执行偏差分析
 */
public interface IExecBiasAnalysService {

    void transfer(Report report, List<Long> idList);
}

package kd.tmc.fpm.business.mvc.service.match.query.impl;

/**
 * 默认查询数据源
 */
public class DefaultReportDataQueryStrategy extends AbstractReportDataQueryStrategy {
}

package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 报表单元格联查执行记录的查询参数
 */
public class LinkExecRecordParamDTO implements Serializable {
}

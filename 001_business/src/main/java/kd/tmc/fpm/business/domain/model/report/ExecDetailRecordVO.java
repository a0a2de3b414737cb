package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 报表单元格联查的执行明细记录
 */
public class ExecDetailRecordVO implements Serializable {
}

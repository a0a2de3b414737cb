package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 报表单元格联查的执行记录
 */
public class ExecRecordVO implements Serializable {
}

package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 报表单元格联查的额度记录
 */
public class LimitRecordDTO implements Serializable {
}

/*
 * Carries two ids, a report data record and a child template, as boxed Longs that stay null until
 * their setters are called.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

/**
 * @Description 穿透参数
 */
public class EvalDetailParamDTO implements Serializable {

    //报表数据Id
    private Long reportDataId;
    //子表模板id
    private Long childTemplateId;


    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }
}

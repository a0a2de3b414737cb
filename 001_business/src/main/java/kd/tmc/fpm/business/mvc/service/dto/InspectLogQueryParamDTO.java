/*
 * Serializable query criteria for inspection logs: a fund plan system id, an inspection scope code
 * and an execution time window given by start and end dates, read and written only through plain
 * getters and setters.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 校验日志查询条件
 */
public class InspectLogQueryParamDTO implements Serializable {

    /**
     * 资金计划体系id
     */
    private Long systemId;

    /**
     * 校验范围（InspectionScope的编码）
     */
    private String inspectLogScope;

    /**
     * 执行时间-开始
     */
    private Date executeTimeStart;

    /**
     * 执行时间-结束
     */
    private Date executeTimeEnd;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getInspectLogScope() {
        return inspectLogScope;
    }

    public void setInspectLogScope(String inspectLogScope) {
        this.inspectLogScope = inspectLogScope;
    }

    public Date getExecuteTimeStart() {
        return executeTimeStart;
    }

    public void setExecuteTimeStart(Date executeTimeStart) {
        this.executeTimeStart = executeTimeStart;
    }

    public Date getExecuteTimeEnd() {
        return executeTimeEnd;
    }

    public void setExecuteTimeEnd(Date executeTimeEnd) {
        this.executeTimeEnd = executeTimeEnd;
    }
}

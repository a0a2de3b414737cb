/*
 * Carries the execute-number cancel entries and the rates map used when cancelling executed
 * amounts.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.ExecuteNumberCancel;

/**
 * 执行插件服务，取消执行金参数
 */
@Deprecated
public class CanceleRealAmountParamDTO implements Serializable {

    private List<ExecuteNumberCancel> executeNumberCancelList;


    /**
     * Starts as an empty map, so getRateInfo returns non-null unless the setter is given null; the
     * setter replaces the map rather than merging into it.
     */
    private Map<Long, BigDecimal> rateInfo = new HashMap<>(16);

    public Map<Long, BigDecimal> getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        this.rateInfo = rateInfo;
    }

    public List<ExecuteNumberCancel> getExecuteNumberCancelList() {
        return executeNumberCancelList;
    }

    public void setExecuteNumberCancelList(List<ExecuteNumberCancel> executeNumberCancelList) {
        this.executeNumberCancelList = executeNumberCancelList;
    }
}

/*
 * Holds one offset batch: its key, the plan data rows in it, and whether the group passed its
 * checks, with an error message when it did not.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;

/**
 * @desc 对内抵销分组数据：一个抵销批次（分组）内待抵销的计划数据
 */
public class InternalOffsetGroupData implements Serializable {

    /** 分组key，即抵销批次号 */
    private String groupKey;

    /** 分组内的计划数据 */
    private List<ReportDataQueryResult> dataResult = new ArrayList<>(8);

    /** 分组是否成功（数据校验通过） */
    private boolean success;

    /** 分组失败时的错误信息 */
    private String errMsg;

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    /**
     * The list starts empty, so callers can add rows without a null check unless setDataResult was
     * given null.
     */
    public List<ReportDataQueryResult> getDataResult() {
        return dataResult;
    }

    public void setDataResult(List<ReportDataQueryResult> dataResult) {
        this.dataResult = dataResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}

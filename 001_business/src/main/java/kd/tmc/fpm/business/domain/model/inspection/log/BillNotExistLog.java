/*
 * Adds one list to the base log; unlike the other logs' lists it has no initial value, so it is
 * null until set.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.List;

/**
 * 业务数据不存在稽查日志，执行记录查询不到对应的业务单据信息。
 */
public class BillNotExistLog extends BaseLog {
    /**
     * 存在异常的执行记录信息集合
     */
    private List<BillNotExistInfo> execRecordErrorInfoList;

    public List<BillNotExistInfo> getExecRecordErrorInfoList() {
        return execRecordErrorInfoList;
    }

    public void setExecRecordErrorInfoList(List<BillNotExistInfo> execRecordErrorInfoList) {
        this.execRecordErrorInfoList = execRecordErrorInfoList;
    }
}

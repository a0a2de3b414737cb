/*
 * Extends the base inspection log with a list of amount exceptions, which starts empty with room
 * for 32 and is returned or replaced by reference.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     Description:  执行金额对比稽查执行日志
 * </pre>
 **/

public class AmtConsistencyLog extends BaseLog {

    /**
     * 金额异常信息
     */
    private List<AmtExceptionInfo> amtExceptionInfoList = new ArrayList<>(32);

    public List<AmtExceptionInfo> getAmtExceptionInfoList() {
        return amtExceptionInfoList;
    }

    public void setAmtExceptionInfoList(List<AmtExceptionInfo> amtExceptionInfoList) {
        this.amtExceptionInfoList = amtExceptionInfoList;
    }
}

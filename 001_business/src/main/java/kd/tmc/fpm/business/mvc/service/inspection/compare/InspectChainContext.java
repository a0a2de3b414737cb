/*
 * Holds the state shared by the handlers of one inspection chain: the consistency log being
 * filled, the matched report data, the amounts keyed by report data id, the plan system, the
 * running result and the raw error list. The constructor starts the result at SUCCESS and creates
 * an empty error list. The shown handlers only ever set the result to EXCEPTION and append errors.
 * RawErrorInfo pairs a report data row with its message until a later handler packages it into the
 * log.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 一致性检查处理器上下文
 */
public class InspectChainContext {
    /**
     * 一致性检查日志
     */
    private AmtConsistencyLog log;
    /**
     * 匹配到的报表数据
     */
    private List<ReportData> matchedReportDataList;

    /**
     * 结果
     */
    private InspectionExecResult execResult;

    /**
     *  不规范的错误信息，需要统一添加到一致性检查日志中
     */
    private List<RawErrorInfo> rawErrorInfoList;
    /**
     * 方案
     */
    private FundPlanSystem system;

    /**
     * Amounts from control records, keyed by report data id. BottomCompareHandler compares only
     * the rows whose id is a key here.
     */
    Map<Long, ControlAmountCache.AmountInfo> amountInfoMap;

    public InspectChainContext(AmtConsistencyLog log, List<ReportData> matchedReportDataList, Map<Long, ControlAmountCache.AmountInfo> amountInfoMap, FundPlanSystem system) {
        this.log = log;
        this.matchedReportDataList = matchedReportDataList;
        this.amountInfoMap = amountInfoMap;
        // Created here rather than passed in, so every context starts with no errors; 32 is only
        // the initial capacity.
        this.rawErrorInfoList = new ArrayList<>(32);
        this.system = system;
        // Starting at SUCCESS lets the handlers that skip on EXCEPTION run until the first
        // mismatch is recorded.
        this.execResult = InspectionExecResult.SUCCESS;
    }

    public InspectionExecResult getExecResult() {
        return execResult;
    }

    public void setExecResult(InspectionExecResult execResult) {
        this.execResult = execResult;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public AmtConsistencyLog getLog() {
        return log;
    }

    public void setLog(AmtConsistencyLog log) {
        this.log = log;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<RawErrorInfo> getRawErrorInfoList() {
        return rawErrorInfoList;
    }

    public void setRawErrorInfoList(List<RawErrorInfo> rawErrorInfoList) {
        this.rawErrorInfoList = rawErrorInfoList;
    }

    /**
     * Keeps the affected row together with its message, so the packaging handler can take the
     * dimension values, report id, period and org from the row.
     */
    public static class RawErrorInfo {
        private ReportData matchedRD;
        private String errorInfo;

        public RawErrorInfo(ReportData matchedRD, String errorInfo) {
            this.matchedRD = matchedRD;
            this.errorInfo = errorInfo;
        }

        public void setMatchedRD(ReportData matchedRD) {
            this.matchedRD = matchedRD;
        }

        public void setErrorInfo(String errorInfo) {
            this.errorInfo = errorInfo;
        }

        public ReportData getMatchedRD() {
            return matchedRD;
        }

        public String getErrorInfo() {
            return errorInfo;
        }
    }

    public Map<Long, ControlAmountCache.AmountInfo> getAmountInfoMap() {
        return amountInfoMap;
    }

    public void setAmountInfoMap(Map<Long, ControlAmountCache.AmountInfo> amountInfoMap) {
        this.amountInfoMap = amountInfoMap;
    }
}

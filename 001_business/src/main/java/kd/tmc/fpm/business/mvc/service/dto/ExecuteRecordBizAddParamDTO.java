/*
 * Carries the inputs for adding a plan execution record for one bill operation. It holds the bill
 * and its match rule, the operation name and type, organization, amount, delete status and unique
 * id. It also holds the results of dimension matching, such as the matched report data and the
 * matched dimension ids. Callers fill it through setters. clone makes a shallow copy that shares
 * every referenced object with the original, and toString prints only the bill, rule, operation
 * name, organization and amount.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ExecuteRecordBizAddParamDTO implements Serializable, Cloneable {

    /**
     * Static, so it is neither copied by clone nor serialized with an instance.
     */
    private static Log logger = LogFactory.getLog(ExecuteRecordBizAddParamDTO.class);

// region 单据相关，计划匹配用
    // 匹配到的单据
    private BillBizInfo billBizInfo;

    //单据对应的执行分录匹配规则
    private BillMatchRule matchRule;
// endregion

    // 操作描述，如 提交单据、删除单据
    private String bizOpName;

    //预算组织Id
    private Long reportOrgId;

    //实际金额
    private BigDecimal actAmount;

    //记录操作类型
    private PlanExecuteOpType opType;

    //单据状态是否删除
    private Boolean deleteStatus;

    //执行日志的唯一标识
    private String uniqueId;

    //明细组内匹配到的信息，key为组内的某一个维度
    private Map<TemplateDim, Object> detailMatchInfo;

    //符合明细受控条件的执行记录数据
    private List<ReportData> matchedReportDataList;

    //明细受控实际匹配的维度Id
    private List<Long> detailMatchedDimIdS;

    //非明细受控实际匹配的维度Id
    private List<Long> floatMatchedDimIdS;

    //匹配到的ReportData数据
    private ReportData reportData;

    //明细受控精确匹配到明细项，true，精确，false，未精确
    private boolean accurateMatch;


// region getter setter方法
    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public PlanExecuteOpType getOpType() {
        return opType;
    }

    public void setOpType(PlanExecuteOpType opType) {
        this.opType = opType;
    }

    public Boolean getDeleteStatus() {
        // Boxed Boolean, so it is null until set, and unboxing it before then throws.
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    // endregion

    @Override
    public ExecuteRecordBizAddParamDTO clone() {
        // super.clone copies each field by reference. The clone shares billBizInfo, matchRule,
        // reportData and the map and lists with the original, so changing their contents through
        // one shows in the other, while reassigning a field on the clone does not.
        ExecuteRecordBizAddParamDTO record = null;
        try {
            record = (ExecuteRecordBizAddParamDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            // If the copy fails, the error is logged and a blank instance is returned instead of
            // throwing, with every field null and accurateMatch false.
            logger.error(e);
            record = new ExecuteRecordBizAddParamDTO();
        }
        return record;
    }

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        // May be null when no detail match was recorded.
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        this.detailMatchInfo = detailMatchInfo;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<Long> getDetailMatchedDimIdS() {
        return detailMatchedDimIdS;
    }

    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }

    public List<Long> getFloatMatchedDimIdS() {
        return floatMatchedDimIdS;
    }

    public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
        this.floatMatchedDimIdS = floatMatchedDimIdS;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public boolean isAccurateMatch() {
        // Primitive, so it reads false until set.
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    @Override
    public String toString() {
        // Leaves out the match results and the operation type, delete status and unique id; the
        // billBizInfo and matchRule parts come from their own toString.
        return "ExecuteRecordBizAddParamDTO{" +
                "billBizInfo=" + billBizInfo +
                ", matchRule=" + matchRule +
                ", bizOpName='" + bizOpName + '\'' +
                ", reportOrgId=" + reportOrgId +
                ", actAmount=" + actAmount +
                '}';
    }
}

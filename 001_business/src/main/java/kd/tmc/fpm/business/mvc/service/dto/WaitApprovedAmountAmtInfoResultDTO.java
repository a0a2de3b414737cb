/*
 * Represents one node in a tree of report data results. Each node holds the report data and report
 * it came from, fill details, two amounts with an adjustment reason, a level, a parent subject id
 * and a map of custom dimension sequence numbers. Children are nodes of the same type, reached
 * through getChildren, which never returns null. copy makes a new node that reuses the source's
 * structural references but starts without amounts, fill user, reason or children, so it can be
 * filled on its own.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 待审获取科目及依赖数据信息
 *
 */
public class WaitApprovedAmountAmtInfoResultDTO
        implements Serializable {


    private ReportData reportData;
    private Report report;
    private String fillWay;
    private Long childTemplateId;
    private BigDecimal evaluateAmt;
    private BigDecimal originalEvaluateAmt;
    private String evalAdjustReason;
    private Long fillUser;
    /**
     * A primitive int, so it is 0 unless set; copy carries it over unchanged.
     */
    private int level;
    private Long parentSubjectId;
    private boolean subFormula;
    /**
     * Keyed by Long and mapped to Integer. copy hands the same map instance to the new node, so
     * edits made through either node show in both.
     */
    private Map<Long, Integer> customDimSeqMap;
    private List<WaitApprovedAmountAmtInfoResultDTO> children;

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public String getFillWay() {
        return fillWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public BigDecimal getEvaluateAmt() {
        return evaluateAmt;
    }

    public void setEvaluateAmt(BigDecimal evaluateAmt) {
        this.evaluateAmt = evaluateAmt;
    }

    public String getEvalAdjustReason() {
        return evalAdjustReason;
    }

    public void setEvalAdjustReason(String evalAdjustReason) {
        this.evalAdjustReason = evalAdjustReason;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public void setFillUser(Long fillUser) {
        this.fillUser = fillUser;
    }

    public List<WaitApprovedAmountAmtInfoResultDTO> getChildren() {
        // Creating the list on first read lets callers add children straight to the returned list.
        // After setChildren(null), the next getChildren returns a new empty list rather than null.
        // The capacity of 4 only sizes the backing array and does not limit the number of
        // children.
        if(children == null){
            this.children = new ArrayList<>(4);
        }
        return children;
    }

    public void setChildren(List<WaitApprovedAmountAmtInfoResultDTO> children) {
        this.children = children;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getParentSubjectId() {
        return parentSubjectId;
    }

    public void setParentSubjectId(Long parentSubjectId) {
        this.parentSubjectId = parentSubjectId;
    }

    public boolean isSubFormula() {
        return subFormula;
    }

    public void setSubFormula(boolean subFormula) {
        this.subFormula = subFormula;
    }

    public BigDecimal getOriginalEvaluateAmt() {
        return originalEvaluateAmt;
    }

    public void setOriginalEvaluateAmt(BigDecimal originalEvaluateAmt) {
        this.originalEvaluateAmt = originalEvaluateAmt;
    }

    public Map<Long, Integer> getCustomDimSeqMap() {
        return customDimSeqMap;
    }

    public void setCustomDimSeqMap(Map<Long, Integer> customDimSeqMap) {
        this.customDimSeqMap = customDimSeqMap;
    }

    /**
     * 复制基础信息，不含金额、填报信息及子节点
     */
    public WaitApprovedAmountAmtInfoResultDTO copy(){
        // A shallow copy: report, reportData and the map are the same objects as on this node, so
        // mutating them affects both. The new node's children list is created fresh on its first
        // read.
        WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
        resultDTO.setChildTemplateId(this.childTemplateId);
        resultDTO.setReport(this.report);
        resultDTO.setFillWay(this.fillWay);
        resultDTO.setSubFormula(this.subFormula);
        resultDTO.setParentSubjectId(this.parentSubjectId);
        resultDTO.setLevel(this.level);
        resultDTO.setReportData(this.reportData);
        resultDTO.setCustomDimSeqMap(this.customDimSeqMap);
        return resultDTO;
    }

}

/*
 * Holds one execution record's amount, dimensions, dimension values and date so that two records
 * can be compared. compare returns a code from 0 to 3 that says whether the amounts are equal and
 * whether the other record's dimensions and values are all contained in this one's; the execute
 * date plays no part. Instances come from explicit values or from a PlanExecuteRecord, whose
 * unreleased amount becomes the amount.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ExecContrCompareParamDTO {

    /**
     * 执行金额
     */
    private BigDecimal actAmount;

    /**
     * 维度列表
     */
    private List<TemplateDim> dimList;

    /**
     * 维度值列表
     */
    private List<Object> dimValList;

    /**
     * 执行日期
     */
    private Date executeDate;


    /**
     * Returns 0 when amount and dimensions both match, 1 for amount only, 2 for dimensions only
     * and 3 for neither. Both actAmount values and all four lists must be non-null. compareTo
     * ignores scale, so 10.0 and 10.00 count as equal.
     */
    public int compare(ExecContrCompareParamDTO compareParamDTO) {
        //true-相同、false-不同
        boolean amtCheck = 0 == this.actAmount.compareTo(compareParamDTO.getActAmount());
        //维度组合值是否相同，是否有重叠
        Set<Object> dimVals = new HashSet<>(this.dimValList);
        // addAll returns false only when every value of the other record is already in this set.
        // So this [a, b] with other [a] passes, while other [a, c] fails. The test is not
        // symmetric, and an empty other list always passes.
        boolean dimValListCheck = !dimVals.addAll(compareParamDTO.getDimValList());
        //维度
        Set<Long> dimessionIds = this.dimList.stream().filter(Objects::nonNull).map(o -> o.getDimensionId()).collect(Collectors.toSet());
        Set<Long> compareDimessionIds = compareParamDTO.getDimList().stream().filter(Objects::nonNull).map(o -> o.getDimensionId()).collect(Collectors.toSet());
        boolean dimListCheck = !dimessionIds.addAll(compareDimessionIds);
        // Dimensions count as matching only when both the ids and the values pass.
        boolean dimCheck = dimListCheck && dimValListCheck;

        if (amtCheck && dimCheck) {
            return 0;
        }
        if (amtCheck) {
            return 1;
        }
        if (dimCheck) {
            return 2;
        }
        return 3;
    }

    public ExecContrCompareParamDTO() {
        
    }

    public ExecContrCompareParamDTO(BigDecimal actAmount, List<TemplateDim> dimList, List<Object> dimValList, Date executeDate) {
        this.actAmount = actAmount;
        this.dimList = dimList;
        this.dimValList = dimValList;
        this.executeDate = executeDate;
    }

    /**
     * A null report data gives empty lists, so compare sees no dimensions for this side instead of
     * failing on null.
     */
    public ExecContrCompareParamDTO(PlanExecuteRecord planExecuteRecord) {
        ReportData reportData = planExecuteRecord.getReportData();
        this.actAmount = planExecuteRecord.getUnReleaseAmt();
        this.dimList = reportData == null ? new ArrayList<>(0) : reportData.getDimList();
        this.dimValList = reportData == null ? new ArrayList<>(0) : reportData.getDimValList();
        this.executeDate = planExecuteRecord.getExecuteDate();
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public Date getExecuteDate() {
        return executeDate;
    }
}

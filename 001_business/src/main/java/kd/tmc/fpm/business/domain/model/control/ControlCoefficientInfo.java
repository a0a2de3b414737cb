/*
 * Derives a control limit for one report data id from a percentage coefficient and, optionally,
 * related plan data. The result is computed lazily and cached: the first getCalculateData call
 * runs calculateData, and later calls return the stored value until a recalculation is forced.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ControlCoefficientInfo {
    private static final Log logger = LogFactory.getLog(ControlCoefficientInfo.class);
    // 自身id
    private Long reportDataId;
    // 控制系数
    private BigDecimal controlCoefficient;
    // 计算出来的数据
    private BigDecimal calculateData;
    // 相关计划数据
    private List<ReportData> reportDataList;
    // 参与计算的编制数据id
    private Set<Long> reportDataIds;
    /**
     * True once calculateData has run; getCalculateData() returns the stored value while it stays
     * true.
     */
    private boolean calculate;
    /**
     * When false, the result is just the coefficient, whatever report data is held.
     */
    private boolean needCalculate;

    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient) {
        this(reportDataId, controlCoefficient, null, false);
    }

    /**
     * Even with needCalculate true, no report data is attached here, so calculation falls back to
     * the coefficient unless a list is supplied later via setReportDataList.
     */
    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient, boolean needCalculate) {
        this(reportDataId, controlCoefficient, null, needCalculate);
    }

    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient, List<ReportData> dataList) {
        this(reportDataId, controlCoefficient, dataList, true);
    }

    public ControlCoefficientInfo(Long reportDataId, BigDecimal controlCoefficient, List<ReportData> dataList, boolean needCalculate) {
        this.reportDataId = reportDataId;
        this.controlCoefficient = controlCoefficient;
        this.reportDataList = new ArrayList<>(4);
        this.reportDataIds = new HashSet<>(256);
        this.needCalculate = needCalculate;

        if (EmptyUtil.isEmpty(dataList)) {
            return;
        }

        dataList.stream().forEach(this::addReportData);
    }

    private void addReportData(ReportData reportData) {
        // Report data whose id was already added is skipped, so duplicates in the input list count
        // once in the sum.
        if (!reportDataIds.add(reportData.getId())) {
            return;
        }
        reportDataList.add(reportData);
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    /**
     * Passing true clears the cached flag and recomputes, which is how a changed coefficient or
     * list takes effect.
     */
    public BigDecimal getCalculateData(boolean reCalculate) {
        if (reCalculate) {
            this.calculate = false;
        }
        if (this.calculate) {
            return this.calculateData;
        }

        calculateData();
        return this.calculateData;
    }

    public BigDecimal getCalculateData() {
        if (calculate) {
            return calculateData;
        }
        calculateData();
        return calculateData;
    }

    public void calculateData() {
        this.calculate = true;
        if (!needCalculate) {
            logger.info("编制数据id:{},不需要计算，直接返回系数：{}", reportDataId, controlCoefficient, controlCoefficient.toPlainString());
            this.calculateData = controlCoefficient;
            return;
        }
        if(EmptyUtil.isEmpty(reportDataList)) {
            logger.info("编制数据id:{},参与计算的数据为空，直接返回系数:{}", reportDataId, controlCoefficient.toPlainString());
            this.calculateData = controlCoefficient;
            return;
        }

        BigDecimal reduce = reportDataList.stream().map(ReportData::getPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Sums the plan amounts, applies the coefficient as a percentage and rounds half-up to two
        // decimals: plan amounts 1000 and 500 with coefficient 80 give 1500 × 80 / 100 = 1200.00.
        this.calculateData = reduce.multiply(controlCoefficient).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        logger.info("编制数据id:{},参与计算的编制数据id：{}，参与计算的总计划额度：{} * 控制系数：{} = {}",
                reportDataId,reportDataIds,reduce.toPlainString() ,controlCoefficient.toPlainString(), calculateData.toPlainString());
    }

    /**
     * Does not set the cached flag, so a value set before the first getCalculateData call is
     * replaced by the computed one.
     */
    public void setCalculateData(BigDecimal calculateData) {
        this.calculateData = calculateData;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    /**
     * Replacing the list does not update the id set used for de-duplication, and the calculation
     * reads only this list.
     */
    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }
}

/*
 * Keeps formula results current against a report plan repository. updateData recomputes the cells
 * that depend on one changed value and returns them, and updateAllData recomputes across a whole
 * ReportCalcModel. The manager can also be serialized and destroyed.
 */
package kd.tmc.fpm.business.spread.formula;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;

/**
 * @Description 公式管理器，管理套打关联公式的DAG，在相关顶点值更新后，
 *             自动计算关联节点的值。
 */
public interface IFormulaManager {

    /**
     * @Desc 根据顶点值对象的更新，重新计算被关联顶点的值，并返回被关联的顶点
     * @param reportCalcVal 顶点值对象
     * @return
     */
    public List<ReportCalcVal> updateData(ReportCalcVal reportCalcVal, IReportPlanRepository repository);

    /**
     * @Desc 将公式管理器序列化成字符串形式
     */
    public String serialize();

    /**
     * @Desc 释放各种资源
     */
    public void destroy();

    public void updateAllData(ReportCalcModel reportCalcModel, IReportPlanRepository repository);
}

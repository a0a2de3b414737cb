/*
 * For each selected fill-in plan, looks up the fpm_execbiasanalys bill whose source bill is that
 * plan and whose source type is the report type. It records the plan's bill number against that
 * bill's id in the operation result, e.g. RP001 -> 345.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * @description 执行偏差记录服务
 */
public class ReportPlanExecBiasRecordService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 记录各填报计划对应的执行偏差分析单据ID
        Map<Object, String> billNos = this.getOperationResult().getBillNos();
        // The map is cleared first so only this run's pairs remain; plans with no matching bill
        // are left out of it.
        billNos.clear();
        for (DynamicObject report : dynamicObjects) {
            QFilter filter = new QFilter("sourcebill", QCP.equals, report.getPkValue());
            filter.and("sourcebilltype", QCP.equals, SourceBillType.REPORT.getValue());
            DynamicObject execBiasAnalysis = FpmDataServiceHelper.loadSingle("fpm_execbiasanalys", new QFilter[]{filter});
            if (EmptyUtil.isNoEmpty(execBiasAnalysis)) {
                billNos.put(report.getString("billno"), execBiasAnalysis.getString("id"));
            }
        }
    }
}

/*
 * Finds, for each selected summary plan, the execution bias analysis bill whose source bill is
 * that plan and whose source type is summary plan. It records plan bill number to analysis bill id
 * in the operation result's bill number map, which is cleared first. Plans without a matching bill
 * get no entry.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * 报表汇总方案跳转执行分析底稿
 */
public class ReportSumExecBiasRecordService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        Map<Object, String> billNos = getOperationResult().getBillNos();
        billNos.clear();
        for (DynamicObject sumReport : dynamicObjects) {
            QFilter qFilter = new QFilter("sourcebill", "=", sumReport.getPkValue());
            qFilter.and("sourcebilltype","=",SourceBillType.SUMPLAN.getValue());
            // Both filters are needed, because sourcebill alone could match bills created from
            // another source type with the same id.
            DynamicObject dynamicObject = FpmDataServiceHelper.loadSingle("fpm_execbiasanalys", new QFilter[]{qFilter});
            if(EmptyUtil.isNoEmpty(dynamicObject)){
                billNos.put(sumReport.getString("billno"),dynamicObject.getString("id"));
            }
        }
    }

}

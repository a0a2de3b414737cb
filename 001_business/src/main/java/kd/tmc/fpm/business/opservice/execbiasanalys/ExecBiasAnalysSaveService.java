/*
 * Marks source bills as analysed when execution-bias analyses are saved. process does nothing.
 * afterProcess groups the saved analyses' source bill ids by source type and writes "1" to
 * isexecbiasanalys on the matching report and summary-plan records. ExecBiasAnalysDeleteService
 * does the reverse on delete.
 */
package kd.tmc.fpm.business.opservice.execbiasanalys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

/**
 * @Description 执行偏差分析保存
 */
public class ExecBiasAnalysSaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ExecBiasAnalysSaveService.class);

    @Override
    public List<String> getSelector() {
        // The two source fields are requested so that afterProcess can read them from the saved
        // objects.
        List<String> selector = super.getSelector();
        selector.add("sourcebilltype");
        selector.add("sourcebill");
        return selector;
    }

    /**
     * No work happens before the save; all updates take place in afterProcess.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {}

    /**
     * 后置处理
     * @param dynamicObjects 操作数据
     */
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException{
        List<Long> reportIds = new ArrayList<>(2);
        List<Long> sumPlanIds = new ArrayList<>(2);
        // A bill whose source type matches neither value adds no id and changes nothing.
        for (DynamicObject bill : dynamicObjects) {
            if (SourceBillType.REPORT.getValue().equals(bill.getString("sourcebilltype"))) {
                reportIds.add(bill.getLong(String.join(".",  "sourcebill", "id")));
            }
            if (SourceBillType.SUMPLAN.getValue().equals(bill.getString("sourcebilltype"))) {
                sumPlanIds.add(bill.getLong(String.join(".",  "sourcebill", "id")));
            }
        }
        if (EmptyUtil.isNoEmpty(reportIds)) {
            // Records are loaded by id, set to "1" and saved back in one batch per entity type.
            DynamicObject[] reportBills = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
            Arrays.stream(reportBills).forEach(c -> c.set("isexecbiasanalys", "1"));
            TmcDataServiceHelper.save(reportBills);
        }
        if (EmptyUtil.isNoEmpty(sumPlanIds)) {
            DynamicObject[] sumPlanBills = TmcDataServiceHelper.load(sumPlanIds.toArray(),MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
            Arrays.stream(sumPlanBills).forEach(c -> c.set("isexecbiasanalys", "1"));
            TmcDataServiceHelper.save(sumPlanBills);
        }
    }
}

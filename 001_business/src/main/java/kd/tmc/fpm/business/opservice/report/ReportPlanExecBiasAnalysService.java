/*
 * Creates one fpm_execbiasanalys bill for each selected fill-in plan and then flags the plans.
 * Process copies the plan's system, org, period, exchange-rate and declaration fields into a new
 * bill, numbers it with the coding rule and saves it. It then records the plan number against the
 * new bill id in the operation result. afterProcess reloads the plans and sets their
 * isexecbiasanalys field.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

/**
 * @description 生成执行偏差分析单服务
 */
public class ReportPlanExecBiasAnalysService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ReportPlanExecBiasAnalysService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("bodysys");
        selector.add("reportorg");
        selector.add("templatebak");
        selector.add("reportperiod");
        selector.add("exratetable");
        selector.add("exchangeratedate");
        selector.add("declarestartdate");
        selector.add("declaredeadline");
        selector.add("name");
        selector.add("planstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("开始生成执行偏差分析单据");
        Map<Object, String> billNos = this.getOperationResult().getBillNos();
        // The map is cleared first so it holds only the bills created by this run, keyed by plan
        // bill number, e.g. RP001 -> new bill id.
        billNos.clear();
        for (DynamicObject report : dynamicObjects) {
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fpm_execbiasanalys");
            newDO.set("bodysys", report.get("bodysys"));
            newDO.set("reportorg", report.get("reportorg"));
            DynamicObject templateBak = report.getDynamicObject("templatebak");
            DynamicObject reportPeriod = report.getDynamicObject("reportperiod");
            // The report type is stored as the id read through the period's reporttype reference.
            newDO.set("reporttype", reportPeriod.getLong(String.join(".", "reporttype", "id")));
            newDO.set("reportperiod", report.get("reportperiod"));
            newDO.set("sourcebilltype", SourceBillType.REPORT.getValue());
            newDO.set("sourcebill", report.getPkValue());
            newDO.set("exratetable", report.get("exratetable"));
            newDO.set("exchangeratedate", report.get("exchangeratedate"));
            // The amount unit comes from the template backup, not from the plan itself.
            newDO.set("amountunit", templateBak.get("amountunit"));
            newDO.set("declarestartdate", report.get("declarestartdate"));
            newDO.set("declaredeadline", report.get("declaredeadline"));
            newDO.set("name", report.get("name"));
            newDO.set("source", "1");
            newDO.set("planstatus", report.get("planstatus"));
            // generateNumber receives the new bill after all the fields above have been set on it.
            newDO.set("billno", CodeRuleHelper.generateNumber("fpm_execbiasanalys", newDO, null, ""));
            newDO.set("billstatus", ReportProcessStatus.SAVE.getValue());
            newDO.set("creator", RequestContext.get().getCurrUserId());
            // Each bill is saved on its own, and the id read from the saved copy is stored as a
            // string against the plan's bill number.
            DynamicObject[] execBiasAnalysDO = (DynamicObject[]) TmcDataServiceHelper.save(new DynamicObject[]{newDO});
            billNos.put(report.getString("billno"), execBiasAnalysDO[0].getString("id"));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        // Runs after process. The plans are reloaded by primary key with the full fpm_report type,
        // set to isexecbiasanalys = 1 and saved together; nothing is loaded when no plan was
        // passed.
        List<Object> reportIds = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(reportIds)) {
            DynamicObject[] reportBills = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
            Arrays.stream(reportBills).forEach(c -> c.set("isexecbiasanalys", "1"));
            TmcDataServiceHelper.save(reportBills);
        }

    }
}

/*
 * Generates one execution bias analysis bill for each selected summary plan. Header fields are
 * copied from the plan, and the amount unit comes from the template backup of the first original
 * report. Each new bill is numbered by code rule and saved in saved status. The operation result's
 * bill number map is cleared and refilled with summary plan bill number to new bill id.
 * afterProcess then reloads the summary plans and sets isexecbiasanalys to "1".
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

/**
 * 报表汇总方案生成执行分析底稿
 */
public class ReportSumExecBiasAnalysService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ReportSumExecBiasAnalysService.class);

    @Override
    public List<String> getSelector() {
        // Adds every plan field that process copies into the new bill or reads from, such as
        // originalreportids and reportperiod.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("bodysys");
        selector.add("reportorg");
        selector.add("originalreportids");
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
        logger.info("汇总编制开始生成执行偏差分析单据");
        Map<Object, String> billNos = getOperationResult().getBillNos();
        // Clearing first leaves the map holding only entries from this run.
        billNos.clear();
        for (DynamicObject sumReport : dynamicObjects) {
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fpm_execbiasanalys");
            newDO.set("bodysys",sumReport.get("bodysys"));
            newDO.set("reportorg",sumReport.get("reportorg"));
            String originalreportids = sumReport.getString("originalreportids");
            // originalreportids is a comma-separated id list, and only the first id is used. For
            // example, "101,102" loads report 101. A non-numeric part makes parseLong throw.
            String[] reportIds = originalreportids.split(",");
            DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "templatebak",
                    new QFilter[]{new QFilter("id","=",Long.parseLong(reportIds[0]))});
            // Loaded only to reach templatebak, whose amountunit is copied into the new bill
            // below.
            DynamicObject templateBak = report.getDynamicObject("templatebak");
            DynamicObject reportPeriod = sumReport.getDynamicObject("reportperiod");
            // The report type is the id of the reporttype field on the plan's report period.
            newDO.set("reporttype",reportPeriod.getLong(String.join(".","reporttype","id")));
            newDO.set("reportperiod",sumReport.get("reportperiod"));
            newDO.set("sourcebilltype", SourceBillType.SUMPLAN.getValue());
            // sourcebill plus sourcebilltype let ReportSumExecBiasRecordService find this bill
            // again from the plan's primary key.
            newDO.set("sourcebill",sumReport.getPkValue());
            newDO.set("exratetable",sumReport.get("exratetable"));
            newDO.set("exchangeratedate",sumReport.get("exchangeratedate"));
            newDO.set("amountunit",templateBak.get("amountunit"));
            newDO.set("declarestartdate",sumReport.get("declarestartdate"));
            newDO.set("declaredeadline",sumReport.get("declaredeadline"));
            newDO.set("name",sumReport.get("name"));
            newDO.set("source","1"); // 汇总编制
            newDO.set("planstatus",sumReport.get("planstatus"));
            // 按编码规则生成单据编号
            newDO.set("billno", CodeRuleHelper.generateNumber("fpm_execbiasanalys", newDO, null, ""));
            // The generated bill starts in saved status.
            newDO.set("billstatus",ReportProcessStatus.SAVE.getValue());
            newDO.set("creator", RequestContext.get().getCurrUserId());
            // Each bill is saved on its own, so the saved copy is at index 0 of the result and
            // carries the generated id.
            Object[] result = TmcDataServiceHelper.save(new DynamicObject[]{newDO});
            DynamicObject[] execBiasAnalysDO = (DynamicObject[]) result; // 保存后解析生成的主键ID
            // Keyed by the summary plan's bill number, with the new analysis bill's id as the
            // value.
            billNos.put(sumReport.getString("billno"),execBiasAnalysDO[0].getString("id"));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        // Runs after process with the same plans; the ids reload plans as fpm_reportplansum so the
        // flag can be written.
        List<Object> reportIds = Arrays.stream(dynamicObjects).map(c -> c.getPkValue()).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(reportIds)){
            DynamicObject[] reportBills = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
            // 0-否、1-是
            Arrays.stream(reportBills).forEach(c -> c.set("isexecbiasanalys","1"));
            // Saves the flag so the plans show an analysis bill has been generated.
            TmcDataServiceHelper.save(reportBills);
        }
    }
}

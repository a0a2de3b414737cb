/*
 * Deletes execution-bias analyses and then clears the analysis flag on their source bills. process
 * loads each analysis as a domain model through the biz service and passes its report to the
 * service's delete. afterProcess, which runs after that, groups the source bill ids by source type
 * and writes "0" to isexecbiasanalys on the matching report and summary-plan records.
 * ExecBiasAnalysSaveService sets the same flag to "1".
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
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysBizService;
import kd.tmc.fpm.business.mvc.service.impl.ExecBiasAnalysBizServiceImpl;

public class ExecBiasAnalysDeleteService extends AbstractTmcBizOppService {

    /**
     * A single service instance per operation object, shared by every call of process.
     */
    private IExecBiasAnalysBizService execBiasAnalysisBizService = new ExecBiasAnalysBizServiceImpl();

    private static Log logger = LogFactory.getLog(ExecBiasAnalysSaveService.class);

    @Override
    public List<String> getSelector() {
        // sourcebilltype and sourcebill are loaded because afterProcess reads them to find the
        // bills whose flag it resets.
        List<String> selector = super.getSelector();
        selector.add("sourcebilltype");
        selector.add("sourcebill");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The primary key is cast to Long, so any other key type fails here.
            FpmOperateResult<ExecBiasAnalys> execBiasAnalysOperateResult = execBiasAnalysisBizService.load((Long) dynamicObject.getPkValue());
            ExecBiasAnalys oldExecBiasAnalys = execBiasAnalysOperateResult.getData();
            // An analysis built from a single report carries that report directly. Otherwise the
            // first report in the summary plan's report list is used, so that list must not be
            // empty.
            Report report = EmptyUtil.isEmpty(oldExecBiasAnalys.getReport()) ? oldExecBiasAnalys.getSumPlanReportList().get(0):oldExecBiasAnalys.getReport();
            execBiasAnalysisBizService.delete(report);
        }
    }

    /**
     * 后置处理
     * @param dynamicObjects 操作数据
     */
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException{
        // Report ids and summary-plan ids are gathered separately because each source type is
        // stored in its own entity.
        List<Long> reportIds = new ArrayList<>(2);
        List<Long> sumPlanIds = new ArrayList<>(2);
        for (DynamicObject bill : dynamicObjects) {
            if (SourceBillType.REPORT.getValue().equals(bill.getString("sourcebilltype"))) {
                // The id is read through the sourcebill reference path.
                reportIds.add(bill.getLong(String.join(".",  "sourcebill", "id")));
            }
            if (SourceBillType.SUMPLAN.getValue().equals(bill.getString("sourcebilltype"))) {
                sumPlanIds.add(bill.getLong(String.join(".",  "sourcebill", "id")));
            }
        }
        if (EmptyUtil.isNoEmpty(reportIds)) {
            // Each load runs only when ids exist, so a batch with no bills of a given source type
            // makes no database call for it.
            DynamicObject[] reportBills = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
            Arrays.stream(reportBills).forEach(c -> c.set("isexecbiasanalys", "0"));
            TmcDataServiceHelper.save(reportBills);
        }
        if (EmptyUtil.isNoEmpty(sumPlanIds)) {
            DynamicObject[] sumPlanBills = TmcDataServiceHelper.load(sumPlanIds.toArray(),MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
            Arrays.stream(sumPlanBills).forEach(c -> c.set("isexecbiasanalys", "0"));
            TmcDataServiceHelper.save(sumPlanBills);
        }
    }
}

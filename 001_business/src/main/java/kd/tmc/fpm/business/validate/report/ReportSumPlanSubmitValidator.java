/*
 * Lets a summary-plan bill be submitted only when every report listed in its originalreportids
 * field has billstatus "A". Each bill is checked on its own, and a failure is recorded as a fatal
 * error on that bill instead of being thrown, so the rest of the batch is still checked.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;

/*
 * 汇总单暂存的数据才允许提交
 *
 */
public class ReportSumPlanSubmitValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(ReportSumPlanSubmitValidator.class);
    private ISumPlanRepository repository = new SumPlanRepository();
    private IReportRepository reportRepository = new ReportRepository();
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Fields added here are loaded onto each data entity before validate runs; validate reads
     * originalreportids from them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("reporttype");
        selector.add("originalreportids");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //下级报表ids 只要存在一个不是暂存数据的，就失败
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject sumPlan = data.getDataEntity();
            String reportIds = sumPlan.getString("originalreportids");
            // A null or empty id list skips the bill, so a summary with no source reports passes.
            if (!EmptyUtil.isNoEmpty(reportIds) ) {
                continue;
            }
            // The list is comma-separated, e.g. "101,102" gives [101, 102]; a blank or non-numeric
            // piece makes Long.valueOf throw NumberFormatException.
            List<Long> reportIdList = Arrays.stream(reportIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
            DynamicObject[] reports = TmcDataServiceHelper.load(reportIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
            // One report with any other status is enough to fail the bill.
            Optional<DynamicObject> reportOptional = Arrays.stream(reports).filter(c -> !"A".equals(c.getString("billstatus"))).findFirst();
            if (reportOptional.isPresent()) {
                String errorMessage = ResManager.loadKDString("只有暂存的数据才允许提交。",
                        "ReportSumPlanSubmitValidator_0", "tmc-fpm-business");
                // Only one message is added per bill, however many of its reports fail.
                this.addFatalErrorMessage(data, errorMessage);
            }
        }
    }
}

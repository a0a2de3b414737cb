/*
 * Loads execution bias analysis records as ExecBiasAnalys objects and writes report-data remarks
 * into their entry rows. save merges each remark into the entry keyed by report data id and report
 * period id, then saves the whole record once.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IExecBiasAnalysRepository;

public class ExecBiasAnalysRepository implements IExecBiasAnalysRepository {
    private static Log logger = LogFactory.getLog(ExecBiasAnalysRepository.class);

    @Override
    public ExecBiasAnalys load(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fpm_execbiasanalys");
        return ConverterUtils.convert(ExecBiasAnalys.class, dynamicObject);
    }

    @Override
    public void save(Long id, List<ReportData> referenceReportDataList) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fpm_execbiasanalys");

        DynamicObjectCollection auxentrys = dynamicObject.getDynamicObjectCollection("entryentity");
        for (ReportData reportData : referenceReportDataList) {
            // An entry matches only when both its reportdataid and its aux_bdtype equal the report
            // data's id and period id. The first such entry is used.
            Optional<DynamicObject> auxentryOptional = auxentrys.stream().filter(c -> reportData.getId().equals(c.getLong("reportdataid"))
                    && reportData.getReportPeriodId().equals(c.getLong("aux_bdtype"))).findFirst();
            if (auxentryOptional.isPresent()) {
                // 更新已有分录
                DynamicObject auxentry = auxentryOptional.get();
                // An existing entry is overwritten even with an empty remark, which clears its
                // content.
                auxentry.set("aux_content", reportData.getRemark());
            } else {
                if (EmptyUtil.isEmpty(reportData.getRemark())) {
                    // 无备注时不新增分录
                    continue;
                }
                // 新增分录
                DynamicObject auxentry = auxentrys.addNew();
                auxentry.set("reportdataid", reportData.getId());
                auxentry.set("aux_bdtype", reportData.getReportPeriodId());
                auxentry.set("aux_content", reportData.getRemark());
            }
        }
        // All merged entries are written in a single save after the loop.
        TmcDataServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}

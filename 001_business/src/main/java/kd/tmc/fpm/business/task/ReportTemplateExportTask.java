/*
 * Runs a background export of report templates. It reads the comma-separated "ids" parameter,
 * removes duplicate ids, and passes them to a report template exporter. The outcome is put into a
 * result map with a success flag plus either task info or an error text. The finally block always
 * sends that map back to the caller. If ids are empty, that map is sent empty.
 */
package kd.tmc.fpm.business.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportTemplateExportImpl;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 报表模板导出任务类
 *
 */
public class ReportTemplateExportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ReportTemplateExportTask.class);

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {

        Map<String, Object> result = new HashMap<>(4);
        try {

            //任务执行开始
            feedbackProgress(0, ResManager.loadKDString("已开启并发执行任务", "ReportTemplateExportTask_0", "tmc-fpm-business"), null);


            String ids = (String)params.get("ids");


            // Returning here still runs the finally block, so the caller receives an empty result
            // map and progress stays at 0.
            if(EmptyUtil.isEmpty(ids)){
                return;
            }

            String[] idStr = ids.split(",");
            // The set drops repeated ids, so "1,2,1" becomes the two ids "1" and "2".
            Set<String> reportIds = new HashSet<>(Arrays.asList(idStr));

            AbsReportFormsExportExcel exportExcel = new ReportTemplateExportImpl(reportIds);
            // 导出
            Tuple<Boolean, String> exportResult = exportExcel.export();

            // item1 tells success or failure, and item2 carries the task info on success or the
            // error text on failure.
            if (exportResult.item1) {
                result.put("success", Boolean.TRUE);
                result.put("taskinfo", exportResult.item2);
            }else {
                result.put("success", Boolean.FALSE);
                result.put("error", exportResult.item2);
            }

            // 任务执行结束
            feedbackProgress(100, ResManager.loadKDString("任务执行中，请耐心等待", "ReportTemplateExportTask_1", "tmc-fpm-business"), result);

        } catch (Exception e) {
            logger.error(e);
            result.put("success",Boolean.FALSE);
            // The full stack trace goes to the caller as the error text, and no 100 progress is
            // reported on this path.
            result.put("error",ExceptionUtils.getStackTrace(e));
        } finally {
            //将结果返回给调用页面
            feedbackCustomdata(result);
        }
    }

}

/*
 * Scheduled task that triggers report generation. It finds every enabled fpm_reportpreparation
 * record, reloads those records in full by id, and runs the genreportop operation on all of them
 * in one call. It then logs the operation's error info as JSON.
 */
package kd.tmc.fpm.business.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * description: 计划编制定时任务
 *
 */
public class ReportGenTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReportGenTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("ReportGenTask execute start");
        List<QFilter> qFilterList = new ArrayList<>(1);
        qFilterList.add(new QFilter("enable", "=", "1"));
        // Only ids are read here; the second load fetches the full entities by id against the
        // entity type so the operation receives complete objects.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_reportpreparation", "id",
                qFilterList.toArray(new QFilter[0]));
        List<Long> idList = Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObject[] enablePreArr = TmcDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));
        // All enabled records go through one operation call; the task only logs the errors in the
        // result and does not act on them further.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("genreportop", "fpm_reportpreparation", enablePreArr, OperateOption.create());
        logger.info(String.format("ReportGenTask execute result %s", JSON.toJSONString(operationResult.getAllErrorInfo())));
        logger.info("TransNextTask execute end");
    }
}

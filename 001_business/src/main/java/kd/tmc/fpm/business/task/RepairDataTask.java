/*
 * Background schedule task that deserializes a RepairHeader from the "repairHeader" task parameter
 * and passes it to InspectionController.repair, reporting progress at 0 and 100 percent. A success
 * flag, plus an error message on failure, is fed back as custom data before the final progress
 * update, so the caller learns the outcome whether repair returned or threw.
 */
package kd.tmc.fpm.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.utils.SerializeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.controller.IInspectionController;
import kd.tmc.fpm.business.mvc.controller.impl.InspectionController;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 数据修正后台任务实现
 *
 */
public class RepairDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(RepairDataTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // A null parameter map ends the task with no progress or feedback sent.
        if(map==null)
            return;
        String headerStr = (String)map.get("repairHeader");
        RepairHeader inspectHeader =  SerializeUtil.deserialize(headerStr,RepairHeader.class);
        doExecute(inspectHeader);
    }

    /**
     * 对巡检的逻辑控制器进行修正，返回结果
     */
    private void doExecute(RepairHeader repairHeader){
        // Starts as success; only the catch block below switches it to false.
        Map<String,Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("success",true);
        try{
            updatePercent(0, ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85","RepairDataTask_0","tmc-fpm-business", new Object[0]),null);
            IInspectionController inspectionController = new InspectionController();
            inspectionController.repair(repairHeader);
        }catch (Exception e){
            logger.error("\u6267\u884c\u5de1\u68c0\u5931\u8d25 ",e);
            returnDataMap.put("success",false);
            // An exception with an empty message gets a localized generic text, so errorMessage is
            // never empty when success is false.
            String errMsg = StringUtils.isEmpty(e.getMessage())?
                    ResManager.loadKDString("\u6267\u884c\u6570\u636e\u4fee\u590d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u3002","RepairDataTask_1","tmc-fpm-business", new Object[0]): e.getMessage();
            returnDataMap.put("errorMessage",errMsg);
        }
        // Runs on both paths and before the 100 percent update, so the outcome data is sent before
        // completion is reported.
        feedbackCustomdata(returnDataMap);
        updatePercent(100, ResManager.loadKDString("\u6267\u884c\u5b8c\u6210","RepairDataTask_2", "tmc-fpm-business", new Object[0]), null);
    }

    /**
     * Sends the message with the percentage only when it is non-empty; otherwise only the
     * percentage is reported.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        if (StringUtils.isNotEmpty(message)) {
            this.feedbackProgress(process, message, customData);
        } else {
            this.feedbackProgress(process);
        }
    }
}

/*
 * Turns the outcome of one operation on a list of bills into gather records. Each bill and
 * validator pair that reported errors gets a failure record, and each remaining bill gets a
 * success record. Failures are read from the validation result and grouped by the index of the
 * failing bill. The failed bills are then removed from the caller's list, and whatever is left is
 * treated as successful.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;

/**
 * @描述 采集明细helper
 **/
public class GatherLoggerHelper {

    /**
     * 根据操作结果生成采集记录
     * @param opName 操作名称
     * @param operationResult 操作结果
     * @param opbills 操作单据列表
     * @param numberProp 单据编号属性
     * @return 采集记录数组(成功和失败)
     */
    public static List<GatherRecord> gatherExecLogger(String opName, OperationResult operationResult, List<DynamicObject> opbills, String numberProp){
        List<GatherRecord> records = new ArrayList<>(10);
        List<DynamicObject> errBills = new ArrayList<>(10);
        // Only validation errors are read, so a bill counts as failed only if some validator
        // reported an error for its index.
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for(ValidateResult validateError : validateErrors){
            List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
            // Grouping by data entity index gathers all messages one validator gave for the same
            // bill, so each bill gets one record per validator rather than one per message.
            Map<Integer, List<OperateErrorInfo>> errMsgGroupMap = allErrorInfo
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(o -> o.getDataEntityIndex()));

            Iterator<Map.Entry<Integer, List<OperateErrorInfo>>> iterator = errMsgGroupMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, List<OperateErrorInfo>> entry = iterator.next();
                Integer index = entry.getKey();
                List<OperateErrorInfo> operateErrorInfos = entry.getValue();
                String errMsg = operateErrorInfos
                        .stream()
                        .filter(Objects::nonNull)
                        .map(o -> o.getMessage())
                        .collect(Collectors.joining(";\n"));

                // Relies on the error's data entity index being the bill's position in opbills; a
                // mismatch would record the wrong bill or go out of range.
                DynamicObject opbill = opbills.get(index);
                errBills.add(opbill);
                // Example: op "save", result message "failed" and messages "a" and "b" give
                // "save:failed:a;\nb".
                errMsg = String.format("%s:%s:%s", opName, operationResult.getMessage(), errMsg);
                GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(opbill, errMsg, Boolean.FALSE, false, numberProp);
                records.add(gatherRecord);
            }
        }
        // Changes the caller's list: afterwards opbills holds only bills that had no validation
        // error.
        opbills.removeAll(errBills);
        if(EmptyUtil.isNoEmpty(opbills)){
            for(DynamicObject opbill : opbills){
                String message = String.format("%s:%s",opName, ResManager.loadKDString("采集成功","GatherLoggerHelper_0","tmc-fpm-business"));
                GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(opbill, message, Boolean.TRUE, false, numberProp);
                records.add(gatherRecord);
            }
        }
        return records;
    }

    //超过80字符进行截取
    public static String cut(String str){
        if(EmptyUtil.isEmpty(str)){
            return null;
        }
        // Text longer than 80 characters keeps its first 79; text of 80 or fewer is returned
        // whole, and null or empty text gives null.
        return str.length() > 80 ? str.substring(0,79) : str;
    }
}

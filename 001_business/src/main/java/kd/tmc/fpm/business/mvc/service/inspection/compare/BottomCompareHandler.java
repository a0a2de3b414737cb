/*
 * Compares each matched report data row with the amounts summed from control execution records,
 * and records any mismatch in the shared chain context. doHandle runs the comparison unless the
 * context is already in EXCEPTION, then passes control to the next handler in either case. Rows
 * with no entry in the amount-info map, keyed by report data id, are skipped. A mismatch on the
 * locked or the actual amount sets the result to EXCEPTION and adds one raw error for each amount
 * that differs, for a later handler to turn into log records.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 底层数据的比较，进行预算控制记录比较
 */
public class BottomCompareHandler extends AbstractCompareHandler {

    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        if (!isSkip(context)) {
            doCompare(context);
        }
        // Called whether or not the comparison ran, so later handlers in the chain still get their
        // turn.
        chain.doHandle(context);
    }

    private void doCompare(InspectChainContext context) {
        List<ReportData> matchedList = context.getMatchedReportDataList();
        for (ReportData matchedRD : matchedList) {
            Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = context.getAmountInfoMap();
            if(!amountInfoMap.containsKey(matchedRD.getId())){
                continue;
            }
            doCompareAndRecord(matchedRD,context);
        }
    }

    private void doCompareAndRecord(ReportData matchedRD, InspectChainContext context) {
        ControlAmountCache.AmountInfo amountInfo = context.getAmountInfoMap().get(matchedRD.getId());
        // compareTo ignores scale, so 100.00 and 100 count as equal.
        boolean lockAmtIsEq = amountInfo.getLockDiffAmt().compareTo(matchedRD.getLockAmt()) == 0;
        boolean actAmtIsEq = amountInfo.getActDiffAmt().compareTo(matchedRD.getActAmt()) == 0;

        // Only a mismatch changes the result, so a matching row never clears an EXCEPTION already
        // set by an earlier row.
        if (!lockAmtIsEq || !actAmtIsEq) {
            context.setExecResult(InspectionExecResult.EXCEPTION);
        }else{
            return;
        }
        if (!lockAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(matchedRD,getErrorInfo(InspectionCompareType.PRE_OCCUPY.getDesc(), matchedRD, amountInfo)));
        }

        if (!actAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(matchedRD,getErrorInfo(InspectionCompareType.ACTUAL_OCCUPY.getDesc(), matchedRD, amountInfo)));
        }
    }


    private String getErrorInfo(String compareTypeDesc, ReportData matchedRD, ControlAmountCache.AmountInfo amountInfo) {
        if(InspectionCompareType.PRE_OCCUPY.getDesc().equals(compareTypeDesc)){
            // setScale(4,4) uses rounding mode 4, ROUND_HALF_UP, so 12.34565 is shown as 12.3457.
            // The message lists the compare type, the plan table amount and then the summed record
            // amount.
            return String.format(ResManager.loadKDString("计划表%1$s额度%2$s；执行记录合计额度%3$s",
                    "AmountConsistencyInspectService_0", "tmc-fpm-business",
                    new Object[0]), compareTypeDesc,matchedRD.getLockAmt().setScale(4,4).toString(), amountInfo.getLockDiffAmt().setScale(4,4).toString());
        }else{
            return String.format(ResManager.loadKDString("计划表%1$s额度%2$s；执行记录合计额度%3$s",
                    "AmountConsistencyInspectService_0", "tmc-fpm-business",
                    new Object[0]), compareTypeDesc,matchedRD.getActAmt().setScale(4,4).toString(), amountInfo.getActDiffAmt().setScale(4,4).toString());
        }

    }
}

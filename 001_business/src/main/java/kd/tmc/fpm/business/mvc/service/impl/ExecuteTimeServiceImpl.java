/*
 * Decides whether an execution-timing configuration covers a given bill and operation, so callers
 * can tell whether a plan execution step should run at this point. hasConfig rejects a null
 * operator code and an empty or disabled ControlTime, then routes by operation type. The three
 * pre-occupy types go to checkPreConfig against the ControlPreTime list, and RELEASE, WRITE and
 * CANCEL go to checkAclConfig against the ControlActTime list. Both checkers keep only entries
 * whose business bill equals billCode after trimming, and cut the operator code down to its part
 * before the first hyphen. They return true on the first entry whose list for that operation
 * contains the code.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

public class ExecuteTimeServiceImpl implements IExecuteTimeService {

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    /**
     * Returns true only when every guard passes and the chosen checker finds the operator code,
     * and each guard that fails logs why it failed. planExecuteOpType must be non-null, because a
     * switch on a null enum throws NullPointerException.
     */
    @Override
    public boolean hasConfig(ControlTime controlTime, String operatorCode, String billCode, PlanExecuteOpType planExecuteOpType) {
        if (Objects.isNull(operatorCode)) {
            logger.info("操作代码为空");
            return false;
        }
        if (EmptyUtil.isEmpty(controlTime)) {
            logger.info("没有执行时机配置");
            return false;
        }
        Long systemId = controlTime.getSystemId();
        // A disabled configuration answers false for every operation type, before the type is even
        // looked at.
        if (!controlTime.getEnable()) {
            logger.info("体系:{}下的执行时机为禁用状态",controlTime.getSystemId());
            return false;
        }
        switch (planExecuteOpType) {
            case PRE_OCCUPY_DELETE:
            case PRE_OCCUPY_RELEASE:
            case PRE_OCCUPY_WRITE: {
                List<ControlPreTime> controlPreTimeList = controlTime.getControlPreTimeList();
                if (CollectionUtils.isEmpty(controlPreTimeList)) {
                    logger.info("体系：{}，单据编号：{}未实占执行时机配置", systemId, billCode);
                    return false;
                }
                return checkPreConfig(systemId, controlPreTimeList, billCode, operatorCode, planExecuteOpType);
            }
            case RELEASE:
            case WRITE:
            case CANCEL: {
                List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();
                if (CollectionUtils.isEmpty(controlActTimeList)) {
                    logger.info("体系：{}，单据编号：{}未预占执行时机配置", systemId, billCode);
                    return false;
                }
                return checkAclConfig(systemId, controlActTimeList, billCode, operatorCode, planExecuteOpType);
            }
            // Operation types outside the six handled ones are never configured here, so they
            // always answer false.
            default:
                return false;
        }
    }

    /**
     * 实占时机检查
     */
    private boolean checkAclConfig(Long systemId, List<ControlActTime> controlActTimeList, String billCode, String operatorCode, PlanExecuteOpType planExecuteOpType) {
        // Uses releaseActTime for RELEASE, actTime for WRITE and cancelActTime for CANCEL. An
        // entry whose list for that type is empty is skipped and does not end the search.
        if (CollectionUtils.isEmpty(controlActTimeList)) {
            return false;
        }
        // Both sides are trimmed before comparing, so " BILL01 " matches "BILL01". billCode and
        // every getBizBill() value must be non-null, or trim() throws.
        List<ControlActTime> actTimeList = controlActTimeList.stream().filter(controlActTime -> StringUtils.equals(billCode.trim(), controlActTime.getBizBill().trim())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(actTimeList)) {
            return false;
        }
        // Only the text before the first hyphen is compared, so "submit-2" becomes "submit", and a
        // code without a hyphen is kept whole. The reassignment is local, so the caller's string
        // is unchanged.
        operatorCode = operatorCode.split("-")[0];
        // Entries are checked in list order and the first hit wins. A break only leaves the
        // switch, so the loop goes on to the next matching entry.
        for (ControlActTime controlActTime : actTimeList) {
            switch (planExecuteOpType) {
                case RELEASE: {
                    List<String> actReleaseTime = controlActTime.getReleaseActTime();
                    if (CollectionUtils.isNotEmpty(actReleaseTime) && actReleaseTime.contains(operatorCode)) {
                        return true;
                    }
                    break;
                }
                case WRITE: {
                    List<String> actTime = controlActTime.getActTime();
                    if (CollectionUtils.isNotEmpty(actTime) && actTime.contains(operatorCode)) {
                        return true;
                    }
                    break;
                }
                case CANCEL: {
                    List<String> cancelActTime = controlActTime.getCancelActTime();
                    if (CollectionUtils.isNotEmpty(cancelActTime) && cancelActTime.contains(operatorCode)) {
                        return true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Reached only when no bill-matched entry lists the code. The whole unfiltered list is
        // serialized into the log to show what was configured.
        logger.info("体系：{}，单据编号：{}，操作编码：{}不存在对应的实占时机配置:{}", systemId, billCode, operatorCode, FpmSerializeUtil.serialize(controlActTimeList));
        return false;
    }

    /**
     * 预占时机检查
     */
    private boolean checkPreConfig(Long systemId, List<ControlPreTime> controlPreTimeList, String billCode, String operatorCode, PlanExecuteOpType planExecuteOpType) {
        // Uses releasePreTime for PRE_OCCUPY_RELEASE, preTime for PRE_OCCUPY_WRITE and
        // cancelPreTime for PRE_OCCUPY_DELETE. The bill matching and code cutting follow the same
        // rules as checkAclConfig.
        if (CollectionUtils.isEmpty(controlPreTimeList)) {
            return false;
        }
        List<ControlPreTime> preTimeListList = controlPreTimeList.stream().filter(controlPreActTime -> StringUtils.equals(billCode.trim(), controlPreActTime.getBizBill().trim())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(preTimeListList)) {
            logger.info("体系：{}，单据编号：{}为配置预占执行时机", systemId, billCode);
            return false;
        }
        // For example, "audit-1" is compared as "audit". The log line below prints this shortened
        // code.
        operatorCode = operatorCode.split("-")[0];
        for (ControlPreTime controlPreTime : preTimeListList) {
            switch (planExecuteOpType) {
                case PRE_OCCUPY_RELEASE: {
                    List<String> releasePreTime = controlPreTime.getReleasePreTime();
                    if (CollectionUtils.isNotEmpty(releasePreTime) && releasePreTime.contains(operatorCode)) {
                        return true;
                    }
                    break;
                }
                case PRE_OCCUPY_WRITE: {
                    List<String> preTime = controlPreTime.getPreTime();
                    if (CollectionUtils.isNotEmpty(preTime) && preTime.contains(operatorCode)) {
                        return true;
                    }
                    break;
                }
                case PRE_OCCUPY_DELETE: {
                    List<String> cancelPreTime = controlPreTime.getCancelPreTime();
                    // A delete of a pre-occupation is matched against the cancel list, not the
                    // release list.
                    if (CollectionUtils.isNotEmpty(cancelPreTime) && cancelPreTime.contains(operatorCode.split("-")[0])) {
                        return true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        logger.info("体系：{}，单据编号：{}，操作编码：{}不存在对应的预占时机配置:{}", systemId, billCode, operatorCode, FpmSerializeUtil.serialize(controlPreTimeList));
        return false;
    }
}

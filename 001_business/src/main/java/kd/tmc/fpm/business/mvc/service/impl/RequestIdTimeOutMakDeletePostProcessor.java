/*
 * After control execution, sets status 'D' on records whose status is still 'A', using the list
 * returned by queryInitControlRequestUpdateInfoListBeforeThreeDays. The work runs in a task passed
 * to ThreadPools.executeOnce, inside its own new transaction, and both repository and save service
 * come from FpmServiceFactory.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public  class RequestIdTimeOutMakDeletePostProcessor implements IControlExecuteParamPostProcessor {
    /**
     * log.
     */
    private static final Log logger = LogFactory.getLog(RequestIdTimeOutMakDeletePostProcessor.class);
    /**
     * 服务工厂.
     */
    private IControlRequestUpdateInfoRepository controlRequestUpdateInfoRepository = FpmServiceFactory.getBizService(IControlRequestUpdateInfoRepository.class);
    private IDataSaveService dataSaveService=FpmServiceFactory.getBizService(IDataSaveService.class);
    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> paramDTOList) {
        // The trace id is read here, outside the task, so the task's log lines can be tied to the
        // triggering request.
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnce("RequestIdTimeOutMakDeletePostProcessor", () -> {
            logger.info("开始清理早于三天前因系统重启而一直停留在初始状态的记录。traceId:{}", traceId);
            List<ControlRequestUpdateInfo> controlRequestUpdateInfos = controlRequestUpdateInfoRepository.queryInitControlRequestUpdateInfoListBeforeThreeDays();
            if (EmptyUtil.isEmpty(controlRequestUpdateInfos)) {
                return;
            }
            // TX.requiresNew opens a transaction separate from any caller transaction, so rolling
            // this one back does not touch the caller's.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // The SQL binds one parameter: the binder lambda adds each record's id. The
                    // fcontrolstatus='A' guard leaves rows that have already moved out of 'A'
                    // unchanged.
                    dataSaveService.updateAndCheckResult(()-> {
                        return "update t_fpm_controlupdateinfo set fcontrolstatus='D' where fid=? and fcontrolstatus='A'";
                    },
                            controlRequestUpdateInfos,
                            (t, d)->{
                                d.add(t.getId());
                            });
                } catch (Exception e) {
                    // On failure the new transaction is marked for rollback and the error is
                    // logged, not rethrown. The count logged next is the number of queried
                    // records, whether or not the update succeeded.
                    h.markRollback();
                    logger.error(e.getMessage(), e);
                }
                logger.info("清理早于三天前因系统重启而一直停留在初始状态的记录完毕，清理条数：{}", controlRequestUpdateInfos.size());
            }
        });
    }

    @Override
    public int getOrder() {
        // Order value used to sequence this processor among the IControlExecuteParamPostProcessor
        // implementations.
        return -93;
    }
}

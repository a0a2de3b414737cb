package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

/**
 * Queues a sync of the new fund system to shrek that runs only after the current transaction
 * commits.
 */
public class ShrekSyncSysHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        //先获取新的体系信息
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long newId = fundSysInfo.getNewId();
        // Loaded before the listener so the callback uses this snapshot of the system.
        DynamicObject bodySys = BusinessDataServiceHelper.loadSingle(newId, "fpm_bodysysmanage");
        // The listener is bound to the caller's transaction; after its commit the config check and
        // operation run in a new transaction of their own, and the result is ignored.
        try (TXHandle tx = TX.required()){
            //如果开了多组织同步，则等当前事务提交后，同步到shrek
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    try (TXHandle ignored = TX.requiresNew()){
                        // The config is read at commit time, not when the handler runs.
                        if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                            //同步到shrek，无需处理返回结果
                            OperationServiceHelper.executeOperate("syncsys_mdd", "fpm_bodysysmanage", new DynamicObject[]{bodySys}, OperateOption.create());
                        }
                    }
                }
            });
        }
    }
}

/*
 * Stamps user fields on report plan entities being saved: every entity's creator is set to the
 * current user's id, whatever the operation variables say.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 填报计划主体表_保存观察者
 */
public class ReportPlanSaveService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        String reportOpType = this.getOperationVariable().get("isGenTime");
        for (DynamicObject dataEntity : dynamicObjects) {
            // When isGenTime is missing or holds any value other than "1", the informant also
            // becomes the current user and initflag is set to true.
            if(!"1".equals(reportOpType)){
                dataEntity.set("informant", RequestContext.get().getCurrUserId());
                dataEntity.set("initflag",true);
            }
            dataEntity.set("creator",RequestContext.get().getCurrUserId());
        }
    }
}

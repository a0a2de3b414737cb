/*
 * Cancels the release of templates by setting releasestatus to "0" on each selected template and
 * saving them all in one call; TemplateReleaseService does the reverse with "1".
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 取消发布，置模板为未发布状态
 */
public class TemplateCancelReleaseService extends AbstractTmcBizOppService {
    /**
     * Loads releasestatus with the selected templates so process can set it before saving.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("releasestatus");
        return selectors;
    }
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject template : dynamicObjects) {
            template.set("releasestatus", "0");
        }
        SaveServiceHelper.save(dynamicObjects);
    }
}

/*
 * Releases templates by setting releasestatus to "1" on each selected template and saving them all
 * in one call; TemplateCancelReleaseService does the reverse with "0".
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 发布模板，置模板为发布状态
 */
public class TemplateReleaseService extends AbstractTmcBizOppService {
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
            template.set("releasestatus", "1");
        }
        SaveServiceHelper.save(dynamicObjects);
    }
}

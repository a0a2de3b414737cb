/*
 * Adds informant to the base selector for the report plan unsubmit operation; process makes no
 * change to the entities it receives.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReportPlanUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("informant");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }
}

/*
 * List-page submit operation for fill-in plans. The selector adds the id and bill number to the
 * fields loaded for each bill, and process makes no further changes.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description 填报计划列表页提交操作
 */
public class ReportPlanBillListSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }
}

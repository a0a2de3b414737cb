/*
 * Rule-check operation for fill-in plans. The selector adds the bill number, id, status, reporting
 * org, period and body system to the fields loaded for each bill, and process makes no further
 * changes.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description 填报计划校验规则操作
 */
public class ReportPlanRuleVerifyService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("id");
        selector.add("billstatus");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("bodysys");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }
}

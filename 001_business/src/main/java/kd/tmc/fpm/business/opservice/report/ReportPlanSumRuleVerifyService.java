/*
 * Supplies the selector for the report plan fetch-rule check operation, adding billno, id,
 * billstatus, reportorg, reportperiod and bodysys to the base selector's fields; process leaves
 * the entities it receives unchanged.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 填报计划_取数规则校验
 */
public class ReportPlanSumRuleVerifyService extends AbstractTmcBizOppService {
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

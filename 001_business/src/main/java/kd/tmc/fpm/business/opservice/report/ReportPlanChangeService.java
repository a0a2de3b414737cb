/*
 * Starts a change of fill-in plans from the selected bills. The selected ids, plus the main-table
 * plan when none of the selected bills is one, are passed to the plan change service, which
 * returns a new change record id. That id goes back to the client through the interaction context,
 * and a failure aborts the operation with the service messages.
 */
package kd.tmc.fpm.business.opservice.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;

/**
 * @description 填报计划变动操作
 */
public class ReportPlanChangeService extends AbstractTmcBizOppService {
    private IPlanChangeBizService changeBizService = new PlanChangeBizServiceImpl();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("planstatus");
        selector.add("billno");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("changestatus");
        selector.add("name");
        selector.add("template.ismaintable");
        selector.add("parenttemplate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        Set<Long> reportIdS = Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toSet());
        // 未选中主表时，补充对应的主表
        Optional<DynamicObject> first = Arrays.stream(dynamicObjects).filter(item -> item.getBoolean("template.ismaintable")).findFirst();
        // With no main table selected, it is found from the first selected bill's org, period and
        // parent template, so all selected sub-reports are taken to share those values. The query
        // must return at least one plan, because only element 0 is read.
        if (!first.isPresent()) {
            DynamicObject firstSubData = dynamicObjects[0];
            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("reportorg.id", QCP.equals, firstSubData.getLong("reportorg.id")));
            qFilterList.add(new QFilter("reportperiod.id", QCP.equals, firstSubData.getLong("reportperiod.id")));
            qFilterList.add(new QFilter("template.id", QCP.equals, firstSubData.getLong("parenttemplate.id")));
            DynamicObject[] mainTableArr = TmcDataServiceHelper.load("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
            reportIdS.add(mainTableArr[0].getLong("id"));
        }

        FpmOperateResult<Long> result = changeBizService.create(reportIdS);
        if (result.isSuccess()) {
            Long changRecordId = result.getData();
            OperationResult operationResult = this.getOperationResult();
            // 设置交互
            InteractionContext interactionContext = new InteractionContext();
            // The record id is passed as a string under the planchangeid key of the custom show
            // parameters, for the client side to read.
            interactionContext.getCustShowParameter().put("planchangeid", String.valueOf(changRecordId));
            operationResult.setInteractionContext(interactionContext);
        } else {
            // The messages are serialised as a JSON array, e.g. ["a","b"], and thrown as a
            // business exception so the whole operation fails.
            throw new KDBizException(JSON.toJSONString(result.getMessageList()));
        }
    }

}

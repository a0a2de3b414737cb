/*
 * Recomputes the change status of the fill-in plans that the bills being deleted refer to. Plan
 * ids from every bill's comma-separated list are gathered into one set, and the plans are loaded
 * in one query. Each plan is marked changed if an audited adjustment bill still refers to it,
 * otherwise unchanged, and all loaded plans are then saved together.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;

public class ReportChangeDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("originalreportids");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // 删除调整单后，重新计算相应填报计划的【变动状态】：仍有已审核调整单则为已变动，否则为未变动

        // 去除重复
        Set<Long> reportIdS = Arrays.stream(dynamicObjects).map(item -> Arrays.asList(item.getString("originalreportids").split(",")))
                .flatMap(Collection::stream).map(item -> Long.valueOf(item)).collect(Collectors.toSet());

        // 查询填报计划
        DynamicObject[] reportDBDataArr = TmcDataServiceHelper.load("fpm_report",  "changestatus", new QFilter[]{new QFilter("id", QCP.in, reportIdS)});

        // 检验关联的填报计划是否已有调整数据
        for (DynamicObject reportDBData : reportDBDataArr) {
            // The check runs once per plan and counts only audited bills, so bills in any other
            // status do not keep a plan marked changed.
            boolean changed = QueryServiceHelper.exists("fpm_reportplan_adjust", new QFilter[]{
                    new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()),
                    new QFilter("originalreportids", QCP.like, "%"+ reportDBData.getLong("id") + "%")
            });
            reportDBData.set("changestatus", changed ? ReportPlanChangeStatusEnum.CHANGED.getValue() : ReportPlanChangeStatusEnum.UNCHANGE.getValue());
        }
        SaveServiceHelper.save(reportDBDataArr);
    }
}

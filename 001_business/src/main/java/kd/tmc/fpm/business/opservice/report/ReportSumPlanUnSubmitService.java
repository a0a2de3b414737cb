/*
 * Reverses a summary plan submission by returning its source reports to the staged status. For
 * each plan, the comma-separated "originalreportids" are parsed and the matching reports'
 * billstatus is read. Only reports in billstatus "B" are updated through the same status update
 * used on submit. Each plan gets its own query and update, rather than one batch for all plans.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportOpType;

public class ReportSumPlanUnSubmitService extends AbstractTmcBizOppService {

    private IDataSaveService dataSaveService = new DataSaveServiceImpl();


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("originalreportids");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        for (DynamicObject dynamicObject : dynamicObjects) {
            String  originalreportids = dynamicObject.getString("originalreportids") ;
            // 判空
            if (!EmptyUtil.isEmpty(originalreportids)){
                String[] reportIds = originalreportids.split(",");

                // Example: "7,8" gives [7L, 8L]. A non-numeric or blank piece throws
                // NumberFormatException and stops processing of this and later plans.
                Long[] reports = new Long[reportIds.length];
                for (int i = 0; i < reportIds.length; i++) {
                    reports[i] = Long.valueOf(reportIds[i]);
                }
                OperateOption operateOption = OperateOption.create();
                // 服务类型的操作
                operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());

                String selectFields = String.join(",", "id","billstatus");
                DynamicObjectCollection reportPO = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{new QFilter("id", "in", reports)});
                List<Long> updateIdList =new ArrayList<>(2);
                for (DynamicObject report : reportPO) {
                    // 当下级计划已暂存的，则不反提交操作.
                    if ("B".equals(report.getString("billstatus"))){
                        updateIdList.add(report.getLong("id"));
                    }
                }
                if (EmptyUtil.isNoEmpty(updateIdList)) {
                    // For each id, the binder adds the staged status number first and the id
                    // second, matching the order used by the submit service.
                    dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUBMIT_STATUS_UPDATE, updateIdList, (t, d) -> {
                        d.add(BillStatus.STAGE.getNumber());
                        d.add(t);
                    });
                }
            }

        }


    }



}

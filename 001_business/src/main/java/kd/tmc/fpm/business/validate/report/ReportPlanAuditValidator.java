/*
 * Checks report plan audits. Each selected report that is not a main table has its main report
 * looked up by parent template, period and organization. If that report's lockSubReport mutex
 * cannot be obtained, the sub-report gets an error naming both reports. Main-table reports and
 * sub-reports with no matching main report pass.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/**
 * 计划编报-审核校验器
 */
public class ReportPlanAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // These fields are loaded so validate can read the main-table flag, period, organization
        // and parent template.
        List<String> selector = super.getSelector();
        selector.add("informant");
        selector.add("initflag");
        selector.add("bodysys.id");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        selector.add("name");
        selector.add("declaredeadline");
        selector.add("template.templatetype");
        selector.add("template.ismaintable");
        selector.add("reportorg.id");
        selector.add("templatebak.templateid");
        selector.add("reportperiod.id");
        selector.add("reportplantype");
        selector.add("parenttemplate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        //遍历当前选择的报表
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            //本次循环的报表
            DynamicObject dy = dataEntity.getDataEntity();

            //不是主表时：如果存在对应的主表的锁表标记，则中断单据，提示子表依赖的主表正在编辑中
            if (!dy.getBoolean("template.ismaintable")){

                // queryOne gives one matching fpm_report row, or null when none matches.
                DynamicObject parentReport = QueryServiceHelper.queryOne("fpm_report",
                        "id,name,billstatus",
                        new QFilter[]{new QFilter("template.id", "=",dy.get("parenttemplate.id")),
                        new QFilter("reportperiod.id","=",dy.get("reportperiod.id")),
                        new QFilter("reportorg.id","=",dy.get("reportorg.id"))});

                if(parentReport != null){
                    if( this.mainReportLockValidator(parentReport.getLong("id"))){
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("【%1$s】所对应的%2$s主表正在编辑中，退出主表编辑方可审核本报表！",
                                "ReportPlanAuditValidator_0", "tmc-fpm-business", new Object[0]), dy.getString("name"),parentReport.getString("name")));

                    }
                }


            }
        }
    }

    /**
     * Returns true when the main report is busy. It requests the lock on the single id, sorts
     * results into granted and refused ids, and releases the granted ones in finally, so the probe
     * holds no lock afterwards. Example: a result of false for the id puts it in the refused list,
     * the method returns true, and the release gets an empty list.
     */
    private Boolean mainReportLockValidator(Long mainReportId) {
        List<String> reportIdS = new ArrayList<String>(1);
        List<String> requestSuccessIds = new ArrayList<String>(1);
        List<String> requestFailIds = new ArrayList<String>(1);
        reportIdS.add(mainReportId.toString());

        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS,"fpm_report","lockSubReport");
            for(Map.Entry<String,Boolean> entry : request.entrySet()){
                String key = entry.getKey();
                if(entry.getValue()){
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            //存在加锁失败的主表，说明主表正在编辑
            if(requestFailIds.size() > 0){
                return true;
            }
        }finally {
            MutexServiceHelper.batchRelease(requestSuccessIds,"fpm_report","lockSubReport");

        }
        // Reached when no lock request was refused.
        return false;
    }
}

/*
 * Audits summary plans through ISumPlanBizService, passing each plan's id and its fund plan
 * system. Each system is loaded once per call and reused by every plan that shares it. When an
 * audit fails, an error naming the plan's bill number and the service messages is added to the
 * operation result. The result is then marked unsuccessful and the plan's billstatus is set to the
 * submit value.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;

/**
 * 报表汇总方案，审核操作拦截
 *
 */
public class ReportSumPlanAuditService extends AbstractTmcBizOppService {

    private ISumPlanBizService service;

    private IDimensionRepository dimensionRepository;

    public ReportSumPlanAuditService() {
        this.service = new SumPlanBizServiceImpl();
        this.dimensionRepository = new DimensionRepository();
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        // bodysys.id is loaded so process can read the system id without loading the whole body
        // system.
        selector.add(String.join(".","bodysys","id"));
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // 体系ID与体系对应map
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(dynamicObjects.length);

        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            long systemId = dynamicObject.getLong(String.join(".","bodysys","id"));
            // computeIfAbsent loads a system only the first time its id appears; for example,
            // three plans in one system trigger one load.
            FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(systemId,
                            key -> dimensionRepository.loadSystem(systemId));

            FpmOperateResult<Void> audit = this.service.audit(id,fundPlanSystem);
            //操作结果填充
            if(!audit.isSuccess()){
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                // The message joins the service's messages with semicolons after the bill number,
                // so each error names the failing plan.
                operateErrorInfo.setMessage(dynamicObject.get("billno") +":"+String.join(";",audit.getMessageList()));
                operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                operationResult.addErrorInfo(operateErrorInfo);
                operationResult.setSuccess(false);
                // The failed plan's billstatus is set back to the submit value.
                dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }

        }
    }
}

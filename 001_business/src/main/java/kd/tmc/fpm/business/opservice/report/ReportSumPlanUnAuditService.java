/*
 * Un-audits summary plans one at a time through the summary plan service. It loads each fund plan
 * system once and reuses it for later plans of that system. Failures are recorded as errors on the
 * operation result, and the rest of the batch continues.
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

// 汇总计划反审核
public class ReportSumPlanUnAuditService extends AbstractTmcBizOppService {

    private ISumPlanBizService service = new SumPlanBizServiceImpl();
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Caches loaded systems by id, so several plans under one system trigger a single
        // loadSystem call.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            long systemId = dynamicObject.getLong(String.join(".", "bodysys", "id"));
            FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(systemId, key -> dimensionRepository.loadSystem(systemId));
            FpmOperateResult<Void> unAudit = service.unAudit(id, fundPlanSystem);

            //构造操作结果
            if (!unAudit.isSuccess()) {
                // Example: billno "P01" with messages ["m1", "m2"] gives "P01:m1;m2".
                String errMsg = dynamicObject.get("billno") + ":" + String.join(";", unAudit.getMessageList());
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(errMsg);
                // 获取主键
                operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                operationResult.addErrorInfo(operateErrorInfo);
                // Any single failure marks the whole operation unsuccessful. The failed plan's
                // billstatus is set back to the audited value on the in-memory object.
                operationResult.setSuccess(false);
                dynamicObject.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
        }
    }
}

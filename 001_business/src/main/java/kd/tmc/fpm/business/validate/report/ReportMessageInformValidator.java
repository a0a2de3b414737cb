/*
 * Validates a batch reminder on report plan bills. All selected bills must share one reporting
 * period name. Each bill whose billstatus is C gets a message through addMessage rather than
 * addErrorMessage.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 计划编报-消息催报校验器
 */
public class ReportMessageInformValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The extra fields are added to the selector so validate can read period name, status and
        // bill number from each entity.
        List<String> selector = super.getSelector();
        selector.add("reportperiod");
        selector.add("declaredeadline");
        selector.add("billstatus");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        boolean flag;
        // The first entity's period name is the reference, so the array must not be empty.
        String repoName =dataEntity[0].getDataEntity().getString("reportperiod.name");
        flag = Arrays.stream(dataEntity).allMatch(e -> repoName.equals(e.getDataEntity().getString("reportperiod.name")));
        if(!flag){
            // On a mismatch the error is attached to the first entity only.
            addErrorMessage(dataEntity[0], ResManager.loadKDString("操作失败，仅支持针对同一个编报期间下的计划编制单据进行批量催报，请确认单据范围。", "ReportMessageInformValidator_0", "tmc-fpm-business", new Object[0]));
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            if ("C".equals(dy.getString("billstatus"))) {
                addMessage(extendedDataEntity, String
                        .format(ResManager.loadKDString("【%s资金收支周计划表】已审批通过，无须进行催报，请确认后再操作", "ReportMessageInformValidator_1",
                                "fi-cas-formplugin", new Object[] {}), dy.getString("billno")));
            }
        }

    }
}

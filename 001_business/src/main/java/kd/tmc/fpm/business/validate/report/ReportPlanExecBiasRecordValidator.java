/*
 * Lets the execution bias record view go ahead only for report documents that already have an
 * analysis record. It loads the fpm_execbiasanalys rows sourced from the selected reports. Unlike
 * the generation check, it does not throw; it adds an error per document, so each document without
 * a record is flagged on its own.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

/**
 * @description 资金计划单据-执行偏差分析记录查看校验
 */
public class ReportPlanExecBiasRecordValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        List<Object> reportIds = Arrays.stream(extendedDataEntities).map(dataEntity -> dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());

        //获取sourcebill的id集合
        QFilter qFilter = new QFilter("sourcebill", "in", reportIds);
        // Uses the same REPORT source type filter as the generation check.
        qFilter.and("sourcebilltype", "=", SourceBillType.REPORT.getValue());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_execbiasanalys", "sourcebill", new QFilter[]{qFilter});
        // The collected source bill keys are matched by equals against each document's primary
        // key, which is a linear scan per document.
        List<Object> existList = Arrays.stream(load).map(dynamicObject -> dynamicObject.getDynamicObject("sourcebill").getPkValue()).collect(Collectors.toList());
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            if (!existList.contains(obj.getPkValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("无关联单据。", "ReportPlanExecBiasRecordValidator_0", "tmc-fpm-business", new Object[0]));
            }
        }
    }

}

/*
 * Blocks a batch of summary-plan bills when any of them already has an execution-bias analysis
 * record. It gathers the batch's primary keys and bill numbers. It then loads fpm_execbiasanalys
 * rows whose sourcebill is one of those keys and whose source bill type is the summary-plan value.
 * It throws on the first such row, so one hit aborts the whole operation instead of marking a
 * single bill.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

public class ReportSumPlanExecBiasAnalysisValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        List<Object> reportIds = Arrays.stream(extendedDataEntities).map(dataEntity -> dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
        // If the same primary key appears twice, the merge function keeps the first bill number
        // rather than failing on the duplicate.
        Map<Object, String> numberMap = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject.getString("billno"), (k1, k2) -> k1));
        QFilter qFilter = new QFilter("sourcebill", "in", reportIds);
        qFilter.and("sourcebilltype", "=", SourceBillType.SUMPLAN.getValue());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_execbiasanalys", "sourcebill", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : load) {
            Object id = dynamicObject.getDynamicObject("sourcebill").getPkValue();
            if (numberMap.containsKey(id)){
                throw new KDBizException(String.format(ResManager.loadKDString("汇总单据【%1$s】已生成执行偏差分析记录，请确认。",
                        "ReportSumPlanExecBiasAnalysisValidator_0", "tmc-fpm-business"), numberMap.get(id)));
            }
        }
    }
}

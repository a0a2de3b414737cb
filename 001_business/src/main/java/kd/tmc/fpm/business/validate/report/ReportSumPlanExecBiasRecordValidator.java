/*
 * Requires every summary-plan bill in a batch to already have an execution-bias analysis record.
 * It loads the fpm_execbiasanalys rows whose sourcebill is in the batch and whose source bill type
 * is the summary-plan value, and lists their source keys. It throws for the first bill key missing
 * from that list, which aborts the whole operation.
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

public class ReportSumPlanExecBiasRecordValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        List<Object> reportIds = Arrays.stream(extendedDataEntities).map(dataEntity -> dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
        Map<Object, String> numberMap = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject.getString("billno"), (k1, k2) -> k1));
        QFilter qFilter = new QFilter("sourcebill", "in", reportIds);
        qFilter.and("sourcebilltype", "=", SourceBillType.SUMPLAN.getValue());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_execbiasanalys", "sourcebill", new QFilter[]{qFilter});
        List<Object> existList = Arrays.stream(load).map(dynamicObject -> dynamicObject.getDynamicObject("sourcebill").getPkValue()).collect(Collectors.toList());
        // Keys come from the map, so a duplicated bill is checked only once; because
        // Collectors.toMap promises no order, the bill named in the error need not be the first
        // missing one in the batch.
        for (Map.Entry<Object, String> entry : numberMap.entrySet()) {
            Object id = entry.getKey();
            if (!existList.contains(id)){
                throw new KDBizException(String.format(ResManager.loadKDString("汇总单据【%1$s】未生成执行偏差分析记录，请确认。",
                        "ReportSumPlanExecBiasRecordValidator_0", "tmc-fpm-business"), entry.getValue()));
            }
        }
    }
}

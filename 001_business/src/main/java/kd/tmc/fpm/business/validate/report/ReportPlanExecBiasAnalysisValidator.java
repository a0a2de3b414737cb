/*
 * Blocks generating an execution bias analysis for report documents that already have one. It
 * loads the fpm_execbiasanalys rows whose source bill is one of the selected reports, then throws
 * at the first match and names that report's bill number.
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

/**
 * @description 资金计划单据-生成执行偏差分析校验
 */
public class ReportPlanExecBiasAnalysisValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        List<Object> reportIds = Arrays.stream(extendedDataEntities).map(dataEntity -> dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());

        // Maps each selected primary key to its billno for the error text; on a duplicate key the
        // first entry is kept.
        Map<Object, String> numberMap = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject.getString("billno"), (k1, k2) -> k1));

        //获取sourcebill的id集合
        QFilter qFilter = new QFilter("sourcebill", "in", reportIds);
        // Restricting sourcebilltype to REPORT stops analyses whose source is another bill type
        // with the same id from matching.
        qFilter.and("sourcebilltype", "=", SourceBillType.REPORT.getValue());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_execbiasanalys", "sourcebill", new QFilter[]{qFilter});

        for (DynamicObject dynamicObject : load) {
            Object id = dynamicObject.getDynamicObject("sourcebill").getPkValue();
            // A single existing analysis aborts the whole operation instead of flagging documents
            // one by one.
            if (numberMap.containsKey(id)) {
                throw new KDBizException(String.format(ResManager.loadKDString("计划单据【%1$s】已生成执行偏差分析记录，请确认。", "ReportPlanExecBiasAnalysisValidator_0",
                                "tmc-fpm-business", new Object[0]),
                        numberMap.get(id)));
            }
        }
    }
}

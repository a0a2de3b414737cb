/*
 * Replaces every null business property value on each bill in the parameter with an empty string,
 * in place, so later steps never see a null property value.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 数据巡检的单据属性空值处理
 *
 */
public class DataInspectParamBillNullPropFilterPostProcessor implements IDataInspectParamPostProcessor {

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam dataInspectParam) {
        List<BillBizInfo> billBizInfoList = dataInspectParam.getBillBizInfoList();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            List<BizProps> bizProps = billBizInfo.getBizProps();
            for (BizProps bizProp : bizProps) {
                // Only null values are replaced; empty strings and all other values are kept as
                // they are.
                if (Objects.isNull(bizProp.getValue())) {
                    // 如果单据属性值为null，那么置为"", 防止后续构建的关联关系被过滤掉的问题
                    bizProp.setValue("");
                }
            }
        }

    }
}

/*
 * Contract for the data sources of an internal offset run: dataFilter narrows the queried report
 * rows, then dataGroup splits them into groups stored on the parameter object. The default
 * validate builds a localized error message when no rows remain, and generateGroupKey formats
 * group keys for the implementations.
 */
package kd.tmc.fpm.business.service.interior.offset.service.datasource;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.service.interior.offset.model.AuxiliaryDataInfo;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;

/**
 * @Description: 内部抵消数据来源
 */
public interface IInternalOffsetDataSource {

    /**
     * 数据过滤
     *
     * @param internalOffsetParam 组件上下文参数
     * @param reportDataQueryResults 数据集合
     * @return    过滤后数据集合
     */
    List<ReportDataQueryResult> dataFilter(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults);

    /**
     * 数据分组
     *
     * @param internalOffsetParam 组件上下文参数
     * @param reportDataQueryResults 数据
     */
    void dataGroup(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults);

    /**
     * 生成分组key
     *
     * @param index 序号
     * @return 分组key
     */
    default String generateGroupKey(String index) {
        // Prefixes the index, so "001" becomes "OS-001".
        return String.format("OS-%1$s", index);
    }

    /**
     * 校验
     *
     * @return 结果
     */
    default String validate(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults) {
        // An empty result list yields an error text naming the currency, period, optional
        // dimensions and rule; a non-empty list returns null.
        if (EmptyUtil.isEmpty(reportDataQueryResults)) {
            AuxiliaryDataInfo auxiliaryData = internalOffsetParam.getAuxiliaryData();

            // Stays empty unless optional dimension members exist, so the message then has no
            // optional-dimension clause.
            String optionalDimMsgInfo = "";
            if (EmptyUtil.isNoEmpty(auxiliaryData.getOptionalDimMembers())) {
                List<String> optionalDimNames = auxiliaryData.getOptionalDimMembers().stream()
                        .map(o -> o.getName()).collect(Collectors.toList());

                // Member names are joined with commas and prefixed with a full-width comma so they
                // fit into the third slot of the main message.
                optionalDimMsgInfo = "，" + String.format(ResManager.loadKDString("可选维度为[%1$s]", "IInternalOffsetDataSource_0", "tmc-fpm-business",
                                new Object[0]),
                        optionalDimNames.stream().collect(Collectors.joining(",")));
            }

            String errMsg = String.format(ResManager.loadKDString("主子表内无法关联到币别为%1$s，期间为%2$s%3$s的数据，故无法执行%4$s内部抵消规则，请确认。", "IInternalOffsetDataSource_1", "tmc-fpm-business",
                            new Object[0]),
                    auxiliaryData.getCurrencyDimMember().getName(),
                    auxiliaryData.getPeriodDimMember().getName(),
                    optionalDimMsgInfo,
                    internalOffsetParam.getInnerCancelRule().getName());
            return errMsg;
        }
        // Null means the data passed validation; implementations test the result with isNoEmpty.
        return null;
    }
}

/*
 * Converts one tree-entry row of a summary plan config into a SumPlanParamConfigInfo. It reads the
 * reporting org member, that member's parent and level, the audit and sub-limit settings, and the
 * row sequence. A currency mapping case is rebuilt from a JSON text field through
 * CurrencyMapConfig. The parent id set here is what SumPlanParamConfigConverter later uses to
 * group the nodes into a tree.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 合并方案参数项配置详情转换器
 * 
 */
public class SumPlanParamConfigInfoConverter implements Converter<SumPlanParamConfigInfo> {
    @Override
    public SumPlanParamConfigInfo convert(DynamicObject dynamicObject) {
        SumPlanParamConfigInfo configInfo = new SumPlanParamConfigInfo();
        configInfo.setId((Long) dynamicObject.getPkValue());
        DynamicObject orgMemberDy = dynamicObject.getDynamicObject("sum_reportorg");
        // Requires the sum_reportorg reference to be set; both the node id and the parent id come
        // from this org member.
        configInfo.setOrgMemberId((Long) orgMemberDy.getPkValue());
        DynamicObject parent = orgMemberDy.getDynamicObject("parent");
        // An org member with no parent gets parent id 0, so top-level nodes all fall into the 0
        // group when the tree is built.
        configInfo.setParentId(EmptyUtil.isNoEmpty(parent) ? (Long) parent.getPkValue() : 0L);
        configInfo.setSumAuditNode(dynamicObject.getBoolean("sum_issumaudit"));
        configInfo.setCheckSubLimitType(ITypeEnum
                .getByNumber(dynamicObject.getString("sum_ischecksublimit"), CheckSubLimitType.class));
        // The level comes from the org member record, not from the entry row.
        configInfo.setLevel(orgMemberDy.getInt("level"));
        configInfo.setSeq(dynamicObject.getInt("seq"));
        String currencyMapCaseJson = dynamicObject.getString("sum_currencymapcasereal_tag");
        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = getCurrencyMapCaseFromJson(currencyMapCaseJson);
        configInfo.setCurrencyMapCase(currencyMapCase);

        return configInfo;
    }

    /**
     * Returns null for empty JSON. When the parsed config has no map entries, the case keeps only
     * its name and number, and its info list is not set.
     */
    private SumPlanParamConfigInfo.CurrencyMapCase getCurrencyMapCaseFromJson(String currencyMapCaseJson) {
        if (StringUtils.isEmpty(currencyMapCaseJson)) {
            return null;
        }
        CurrencyMapConfig currencyMapConfig = SerializationUtils.fromJsonString(currencyMapCaseJson, CurrencyMapConfig.class);
        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = new SumPlanParamConfigInfo.CurrencyMapCase();
        currencyMapCase.setName(currencyMapConfig.getName());
        currencyMapCase.setNumber(currencyMapConfig.getNumber());
        List<CurrencyMapConfig.MapConfig> mapConfigList = currencyMapConfig.getMapConfigList();
        if (CollectionUtils.isEmpty(mapConfigList)) {
            return currencyMapCase;
        }
        List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> caseInfoList = new ArrayList<>(mapConfigList.size());
        for (CurrencyMapConfig.MapConfig mapConfig : mapConfigList) {
            SumPlanParamConfigInfo.CurrencyMapCaseInfo mapCaseInfo = new SumPlanParamConfigInfo.CurrencyMapCaseInfo();
            // Each entry pairs the summary currency member id with the sub-org's main report
            // currency id, in the order they appear in the JSON.
            mapCaseInfo.setSumCurrencyId(mapConfig.getSumCurrencyMemberId());
            mapCaseInfo.setSubOrgReportCurrencyId(mapConfig.getSubMainReportCurrencyId());
            caseInfoList.add(mapCaseInfo);
        }
        currencyMapCase.setCurrencyMapCaseInfoList(caseInfoList);
        return currencyMapCase;
    }
}

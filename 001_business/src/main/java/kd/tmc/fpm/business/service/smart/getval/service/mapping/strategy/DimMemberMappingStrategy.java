/*
 * Finds the dimension member whose mapped base data matches a bill's business property values.
 * process indexes the bill's properties by name, loads base data for the single DimMemberMapping
 * through a DimMappingBaseDataProvider, and scans its MappingInfo entries. The first entry that
 * passes the optional-member filter, the assist check and the main check sets matchMemberId, which
 * getResult returns. Call process before getResult.
 */
package kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.IMappingStrategy;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 按单据业务属性匹配维度成员映射，得到匹配的成员ID
 */
public class DimMemberMappingStrategy implements IMappingStrategy {
    private MatchMapping matchMapping;
    private BillBizInfo billBizInfo;
    private boolean enableOptionalMember;
    private List<Long> optionalMemberScope;
    /**
     * Stays null when there is no dim mapping or when no entry matches.
     */
    private Long matchMemberId;

    public DimMemberMappingStrategy(MatchMapping matchMapping, BillBizInfo billBizInfo) {
        // With the optional-member filter off, every mapping entry is eligible.
        this(matchMapping, billBizInfo, false, new ArrayList<>(0));
    }

    public DimMemberMappingStrategy(MatchMapping matchMapping,
                                    BillBizInfo billBizInfo,
                                    boolean enableOptionalMember,
                                    List<Long> optionalMemberScope) {
        this.matchMapping = matchMapping;
        this.billBizInfo = billBizInfo;
        this.enableOptionalMember = enableOptionalMember;
        this.optionalMemberScope = optionalMemberScope;
    }

    @Override
    public void process() {
        if (Objects.isNull(matchMapping.getDimMapping())) {
            return;
        }
        List<DimMemberMapping> dimMemberMappingList = new ArrayList<>(1);
        dimMemberMappingList.add(matchMapping.getDimMapping());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);
        // Collectors.toMap throws IllegalStateException if two BizProps share the same bizProp
        // key.
        Map<String, Object> billBizPropMap = billBizInfo.getBizProps().stream().collect(Collectors.toMap(BizProps::getBizProp, BizProps::getValue));
        Consumer<MatchMapping> dimMemberMappingConsumer = getDimMemberMappingConsumer(billBizPropMap, dimMappingBaseDataProvider);
        dimMemberMappingConsumer.accept(matchMapping);
    }

    @Override
    public Long getResult() {
        return this.matchMemberId;
    }

    private Consumer<MatchMapping> getDimMemberMappingConsumer(Map<String, Object> bizPropsMap, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        return matchMapping -> {
            DimMemberMapping dimMapping = matchMapping.getDimMapping();

            if (Objects.isNull(dimMapping)) {
                return;
            }
            String bizProp = matchMapping.getBizProp();
            String assistBizProp = matchMapping.getAssistBizProp();
            Object bizPropValue = bizPropsMap.get(bizProp);
            Object assistBizValue = bizPropsMap.get(assistBizProp);
            // The chosen type's number, lowercased, names the base-data field compared for both
            // the main and the assist values.
            MatchPropType matchPropType = CommonUtils.getOrDefault(matchMapping.getMatchPropType(), MatchPropType.NAME);

            List<MappingInfo> mappings = dimMapping.getMappings();
            for (MappingInfo mappingInfo : mappings) {
                // With the filter on, entries outside the scope are skipped; e.g. with scope [12],
                // the entry for member 11 is never considered.
                if (enableOptionalMember && !optionalMemberScope.contains(mappingInfo.getMemberId())) {
                    continue;
                }
                Long assistId = mappingInfo.getAssistId();
                Long mainId = mappingInfo.getMainId();
                // 匹配辅助维度
                if (dimMapping.isAssistEntity()) {
                    String assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId).getString(matchPropType.getNumber().toLowerCase());
                    // Comparison uses Objects.equals on the bill value after
                    // StringHelper.trimIfString, so two null values count as equal.
                    if (!Objects.equals(StringHelper.trimIfString(assistBizValue), assistName)) {
                        continue;
                    }
                }
                String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId).getString(matchPropType.getNumber().toLowerCase());
                // The first matching entry wins because of the break; if the entries for members
                // 11 and 12 both match, in that order, the result is 11.
                if (Objects.equals(StringHelper.trimIfString(bizPropValue), mainName)) {
                    matchMemberId = mappingInfo.getMemberId();
                    break;
                }
            }
        };
    }
}

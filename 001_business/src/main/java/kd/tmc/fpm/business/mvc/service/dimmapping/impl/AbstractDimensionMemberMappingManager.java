/*
 * Provides the shared gate and helpers for matching bill business properties to dimension members.
 * process removes unusable parameters, fills in a missing callback, and passes the rest to the
 * subclass's doProcess. It runs only if matchAll() was called or addDimensionId() supplied at
 * least one id beforehand. The helpers build a property map, a member predicate, and a mapping
 * function that resolves a member id through a DimMappingBaseDataProvider. The notifiers call a
 * listener only when it implements the matching success or failure interface.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.IMatch;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchFailedLister;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchListener;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchSuccessListener;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimensionMemberMappingManager;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * <p>
 *     通用的维度、成员映射匹配管理
 * </p>
 */
public abstract class AbstractDimensionMemberMappingManager<T> implements IDimensionMemberMappingManager<T> {
    /**
     * Log output is attributed to DimensionMemberMappingManager, not to the concrete subclass.
     */
    protected static final Log logger = LogFactory.getLog(DimensionMemberMappingManager.class);

    /**
     * <p>
     *     是否对所有的维度进行匹配
     * </p>
     */
    protected boolean matchAll;

    /**
     * <p>
     *     此参数限制了执行匹配的维度，只有在参数中的维度才会执行映射匹配
     * </p>
     * <p>
     *     如果 matchAll=true, 当前参数是无效的
     * </p>
     */
    protected Set<Long> dimensionIds = new HashSet<>(8);

    /**
     * 开启对所有维度进行匹配
     * @return 维度成员映射匹配管理
     */
    public AbstractDimensionMemberMappingManager<T> matchAll() {
        // Returns this, so it can be chained with addDimensionId before process.
        this.matchAll = true;
        return this;
    }

    @Override
    public void process(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList) {
        if (EmptyUtil.isEmpty(dimensionMemberMappingParamList)) {
            return;
        }

        // With matchAll off and no dimension ids, nothing runs. No callback fires and doProcess is
        // not called.
        if (!matchAll && EmptyUtil.isEmpty(dimensionIds)) {
            // 非全体匹配模式，并且维度集合为空，这个匹配规则不执行映射匹配
            return;
        }

        logger.info("匹配维度:{}", dimensionIds);

        // Iterator.remove drops entries during the loop without a concurrent-modification error.
        // This changes the caller's list in place, so the list must be mutable.
        Iterator<DimensionMemberMappingParam<T>> iterator = dimensionMemberMappingParamList.iterator();
        while (iterator.hasNext()) {
            DimensionMemberMappingParam<T> dimensionMemberMappingParam = iterator.next();
            if (Objects.isNull(dimensionMemberMappingParam.getBillMatchRule())) {
                iterator.remove();
                continue;
            }

            if (Objects.isNull(dimensionMemberMappingParam.getBillBizInfo())) {
                iterator.remove();
                continue;

            }

            if (Objects.isNull(dimensionMemberMappingParam.getFundPlanSystem())) {
                iterator.remove();
                continue;
            }

            // 回调，这是一定要有的。默认给一个空回调，消除后面判空的逻辑
            if (Objects.isNull(dimensionMemberMappingParam.getCallBack())) {
                // The no-op callback means subclasses can call the callback without checking it
                // for null.
                dimensionMemberMappingParam.setCallBack((d, t) -> {});
            }
        }
        // doProcess may receive an empty list if every entry was removed above.
        doProcess(dimensionMemberMappingParamList);
    }

    public AbstractDimensionMemberMappingManager<T> addDimensionId(Long dimensionId) {
        dimensionIds.add(dimensionId);
        return this;
    }

    protected abstract void doProcess(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList);

    /**
     * The event is built through the supplier only if the listener implements the failure
     * interface. A null listener or a success-only listener triggers nothing.
     */
    protected void notifyFailed(IDimMatchListener dimMatchListener, Supplier<DimMatchEvent> dimMatchEventSupplier) {
        if (Objects.nonNull(dimMatchListener) && dimMatchListener instanceof IDimMatchFailedLister) {
            ((IDimMatchFailedLister) dimMatchListener).failed(dimMatchEventSupplier.get());
        }
    }

    /**
     * <p>
     *     通知业务订阅者，维度匹配事件发生
     * </p>
     * @param dimMatchListener 维度匹配业务订阅者
     * @param dimMatchEventSupplier 维度匹配事件
     */
    protected void notifySuccess(IDimMatchListener dimMatchListener, Supplier<DimMatchEvent> dimMatchEventSupplier) {
        // The event is built only for a success listener, so no event is created when nobody will
        // receive it.
        if (Objects.nonNull(dimMatchListener) && dimMatchListener instanceof IDimMatchSuccessListener) {
            ((IDimMatchSuccessListener) dimMatchListener).success(dimMatchEventSupplier.get());
        }
    }

    /**
     * The bill value is converted to a string. With no prop type, it is matched against the member
     * object itself. NAME and NUMBER match it against that member field. Any other prop type
     * rejects every member.
     */
    protected Predicate<DimMember> getDimensionPredicate(MatchMapping dimensionMatchMapping, Object bizPropValue) {
        IMatch match = dimensionMatchMapping.getMatchType();
        MatchPropType matchPropType = dimensionMatchMapping.getMatchPropType();
        return dimMember -> {
            if (matchPropType == null) {
                return match.match(StringHelper.getStringValue(bizPropValue), dimMember);
            } else if (matchPropType == MatchPropType.NAME) {
                return match.match(StringHelper.getStringValue(bizPropValue), dimMember.getName());
            } else if (matchPropType == MatchPropType.NUMBER) {
                return match.match(StringHelper.getStringValue(bizPropValue), dimMember.getNumber());
            }
            return false;
        };
    }

    /**
     * The bill's business property values by property key; a duplicate key keeps its first value,
     * and a null value is kept.
     */
    protected Map<String, Object> getBizPropMap(List<BizProps> bizPropsList) {
        Map<String, Object> bizPropMap = new HashMap<>(16);
        for (BizProps bizProps : bizPropsList) {
            if (!bizPropMap.containsKey(bizProps.getBizProp())) {
                bizPropMap.put(bizProps.getBizProp(), bizProps.getValue());
            }
        }
        return bizPropMap;
    }

    /**
     * <p>
     *     在 bizPropsMap 里面，根据维度进行映射，匹配到对应的成员
     * </p>
     * @param bizPropsMap 业务字段
     * @param dimMappingBaseDataProvider 维度成员映射基础数据提供类
     * @return 匹配到维度成员Id的函数，未匹配到时为0
     */
    protected Function<MatchMapping, Long> getDimMemberMappingFunction(Map<String, Object> bizPropsMap, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        // The function returns the member id of the first MappingInfo, in list order, that passes
        // every check. It returns 0 if the mapping is absent or nothing matches.
        return matchMapping -> {
            DimMemberMapping dimMapping = matchMapping.getDimMapping();
            if (Objects.isNull(dimMapping)) {
                return 0L;
            }

            // 业务字段的匹配模式
            IMatch match = matchMapping.getMatchType();
            String bizProp = matchMapping.getBizProp();
            String assistBizProp = matchMapping.getAssistBizProp();

            // A property missing from the map gives a null value, which is then converted by
            // StringHelper.getStringValue before matching.
            Object bizPropValue = bizPropsMap.get(bizProp);
            Object assistBizValue = bizPropsMap.get(assistBizProp);
            // The prop type defaults to NAME. Its lowercased number is used as the field read from
            // each base data record.
            MatchPropType matchPropType = CommonUtils.getOrDefault(matchMapping.getMatchPropType(), MatchPropType.NAME);
            List<MappingInfo> mappings = dimMapping.getMappings();

            for (MappingInfo mappingInfo : mappings) {
                // 辅助基础资料的id
                Long assistId = mappingInfo.getAssistId();
                // 主基础资料的id
                Long mainId = mappingInfo.getMainId();
                // For an assist entity, the assist and main base data must both match. The assist
                // is checked first, so on a miss the main lookup is skipped.
                if (dimMapping.isAssistEntity()) {
                    // 存在辅助基础资料时，辅助基础资料也需要匹配
                    String assistName = dimMappingBaseDataProvider.getBaseData(dimMapping.getAssistEntityType(), assistId)
                            .getString(matchPropType.getNumber().toLowerCase());// eg: getString("name");
                    if (!match.match(StringHelper.getStringValue(assistBizValue), assistName)) {
                        continue;
                    }
                }

                // Base data is looked up once per mapping entry tried, using the main entity type
                // and the entry's main id.
                String mainName = dimMappingBaseDataProvider.getBaseData(dimMapping.getMainEntityType(), mainId)
                        .getString(matchPropType.getNumber().toLowerCase());
                if (!match.match(StringHelper.getStringValue(bizPropValue), mainName)) {
                    continue;
                }

                Long memberId = mappingInfo.getMemberId();
                logger.info("按维度成员映射匹配到维度:{}，业务单据字段:{},维度成员映射：{}，主业务单据字段:{}", memberId, bizProp, dimMapping.getName(), mainName);
                // The first passing entry wins, and later entries are not examined.
                return memberId;
            }
            // 0 signals that no member matched.
            return 0L;
        };
    }

}

/*
 * Re-runs dimension matching for every control parameter in the context and writes the results
 * back onto the parameters before the wrapped strategy's validation runs. beforeDoControl sends
 * one batch of match parameters to the match service and keeps the result in
 * matchResultListResult, which validate later reads, so beforeDoControl must run first. During
 * validate, the parameter list is rebuilt from the grouped match results: unmatched entries are
 * dropped and extra matches become copies. The exchange rate from the bill's currency to the
 * report's currency is then resolved through a single bd_currency query per match property. Failed
 * matches are handled by one of two nested processors, chosen by whether the operation type is
 * occupy.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.factory.ControlMatchServiceFactory;
import kd.tmc.fpm.business.mvc.service.match.validate.impl.MatchValidatorDelegate;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 重新补充匹配信息
 *
 */
public class NewMatchInfoBackFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    /**
     * Field initializers run only after the superclass constructor returns, so this reads whatever
     * controlContext the wrapped strategy's constructor left in place.
     */
    private IControlMatchService matchService = ControlMatchServiceFactory.getDefaultControlMatchService(controlContext);
    /**
     * Stays null until beforeDoControl assigns it; validate and fillAddControlExecuteParamIfNeed
     * read it without a null check.
     */
    protected FpmOperateResult<List<MatchResult>> matchResultListResult;

    public NewMatchInfoBackFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    /**
     * Builds one MatchParam per control parameter, matches them all in a single service call, and
     * only then lets the parent's hook run.
     */
    @Override
    public void beforeDoControl() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        List<MatchParam> matchParamList = new ArrayList<>(controlExecuteParamList.size());
        Set<String> mergeKeys = new HashSet<>(64);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String mergeKey = controlExecuteParam.getMergeKey();
            // The set only ever holds unique ids, so a parameter is skipped when its merge key
            // equals the unique id of a parameter already added.
            if (mergeKeys.contains(mergeKey)) {
                continue;
            }
            // 业务单据获取
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // 规则获取
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            // 方案ID
            Long systemId = matchRule.getSystemId();
            // 方案获取
            FundPlanSystem system = controlContext.getSystem(systemId);
            // 匹配参数
            MatchParam matchParam = new MatchParam();
            matchParam.setMatchRule(matchRule);
            matchParam.setBillBizInfo(billBizInfo);
            matchParam.setFundPlanSystem(system);
            matchParam.setSubjectId(controlExecuteParam.getSubjectId());
            matchParam.setReportOrgId(controlExecuteParam.getReportOrgId());
            matchParam.setUniqueId(controlExecuteParam.getUniqueId());

            matchParamList.add(matchParam);
            mergeKeys.add(controlExecuteParam.getUniqueId());
        }
        // The result is kept in the field rather than applied here; the parameter list is changed
        // only later, in validate.
        matchResultListResult = matchService.match(matchParamList);
        super.beforeDoControl();
    }

    /**
     * The validator sees the raw match results first, then the parameter list is rebuilt and rates
     * filled, and only after that does the parent validate the final list.
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        logger.info("开始匹配校验。。。。");
        MatchValidatorDelegate matchValidatorDelegate = new MatchValidatorDelegate(controlContext, matchResultListResult);
        matchValidatorDelegate.validate();
        // 合并补充的数据
        fillAddControlExecuteParam();
        return super.validate();
    }

    /**
     * Order matters: fillRateInfo reads each parameter's report data, matched report data and
     * rule, which fillAddControlExecuteParamIfNeed sets, and it must see the copies that method
     * appends.
     */
    protected void fillAddControlExecuteParam() {
        fillAddControlExecuteParamIfNeed();
        fillRateInfo();
    }

    /**
     * 填充汇率信息
     */
    private void fillRateInfo() {
        // Built once over all parameters so each currency match property costs one database query
        // rather than one per parameter.
        Map<String, DynamicObject> currencyIdMap = fillCurrencyMatchInfoAndReportIds();
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            ReportData reportData = controlExecuteParam.getReportData();
            FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());

            // A parameter whose merge key has an original parameter takes the original's rate and
            // skips the rate query and the amount cache init below.
            ControlExecuteParam originalControlExecuteParam = controlContext.getOriginalControlExecuteParam(controlExecuteParam.getMergeKey());
            // 存在原始参数时,直接取原先的汇率
            if (EmptyUtil.isNoEmpty(originalControlExecuteParam)) {
                controlExecuteParam.setRateDate(originalControlExecuteParam.getRateDate());
                controlExecuteParam.setRate(originalControlExecuteParam.getRate());
                continue;
            }

            // 目标币别的维度
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            // 目标报表数据的币别成员ID
            Object currencyMemberId = reportData.getDimValByDimType(DimensionType.CURRENCY, null);
            // 找到目标币别成员
            DimMember currencyMember = currencyDim.getAllDimMemberList().stream().filter(cm -> Objects.equals(currencyMemberId, cm.getId())).findFirst().get();
            // 获得目标币别的核算基础资料ID
            Long targetCurrencyId = currencyMember.getSourceId();


            // 匹配规则
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            // 业务单据信息
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();

            // 匹配币别
            MatchMapping currencyMatchMapping = matchRule.getMappings().stream().filter(m -> Objects.equals(currencyDim.getId(), m.getDimId())).findFirst().get();
            // 业务单据币别的取值字段
            String matchCurrencyProp = currencyMatchMapping.getBizProp();
            // 业务单据的 币别信息value
            String matchedCurrencyName = billBizInfo.getBizProps().stream().filter(p -> Objects.equals(p.getBizProp(), matchCurrencyProp))
                    .map(BizProps::getValue).filter(Objects::nonNull).map(Object::toString).map(String::trim).findFirst().get();
            // Before this, the target currency member and the rule's currency mapping are found
            // with findFirst().get(), which throws NoSuchElementException when nothing matches, so
            // the report data's currency and a mapping for the currency dimension must exist, as
            // must a non-null bill value for the mapped field. The key uses the same prop#value
            // format as fillCurrencyMatchInfoAndReportIds, for example prop p and trimmed bill
            // value v give "p#v".
            String key = String.join("#", currencyMatchMapping.getMatchPropType().getProp(), matchedCurrencyName);
            DynamicObject matchCurrencyDy = currencyIdMap.get(key);
            // A bill value with no bd_currency row under that property aborts the whole operation
            // with a business exception naming the bill number and the value.
            if (Objects.isNull(matchCurrencyDy)) {
                String errMsg = String.format(ResManager.loadKDString("业务单据【%1$s】匹配到的币别【%2$s】找不到对应的币别，请确认后再操作", "NewMatchInfoBackFillControlExecuteStrategy_0", "tmc-fpm-business", new Object[0]), billBizInfo.getBillNo(), matchedCurrencyName);
                throw new KDBizException(errMsg);
            }
            // 找到来源币别的核算基础资料ID
            Long sourceCurrencyId = matchCurrencyDy.getLong("id");
            // 找到币别名称
            String sourceCurrencyName = matchCurrencyDy.getString("name");

            logger.info("targetCurrencyId = {},targetCurrencyName:{}，currencyId of matchedReportData: {},currencyName of matchedReportData:{}",
                    targetCurrencyId, currencyMember.getName(), sourceCurrencyId, sourceCurrencyName);

            // Both the rate table and the rate date come from the report that the matched report
            // data belongs to, so parameters matched to different reports can get different rates
            // for the same currency pair.
            Report report = controlStrategyDelegate.getReportById(reportData.getReportId());
            // The rate converts from the bill's currency (source) into the report's currency
            // (target).
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(),
                    sourceCurrencyId, targetCurrencyId,
                    report.getExchangeRateDate());
            controlExecuteParam.setRateDate(report.getExchangeRateDate());
            controlExecuteParam.setRate(exchangeRate);
            // Caches the matched report data of this parameter under its system, so this runs only
            // for parameters that got a freshly queried rate.
            controlAmountCache.init(controlExecuteParam.getMatchedReportDataList(), controlExecuteParam.getSystemId());
        }
    }


    /**
     * 根据匹配到的币别信息, 找到匹配到的币别对应的币别信息,
     * 目的是获取来源币别的核算基础资料ID.
     *
     * @return 返回映射关系: [字段#字段值,币别]
     */
    private Map<String, DynamicObject> fillCurrencyMatchInfoAndReportIds() {
        // Keys are "prop#value", built from the queried bd_currency row rather than the bill, so a
        // bill value matches only if it equals the stored value exactly after trimming.
        Map<String, DynamicObject> currencyIdMap = new HashMap<>(16);
        // 实际上对应币别编码或者币别名称 取值就是字段名
        Map<String, Set<String>> currencyValueMap = new HashMap<>(32);
        // First pass: collects the distinct trimmed bill currency values, grouped by the mapping's
        // match property.
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {

            // 匹配规则
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            // 目标系统
            FundPlanSystem system = controlContext.getSystem(matchRule.getSystemId());
            // 币别维度
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            // 币别维度的匹配映射
            MatchMapping currencyMatchMapping = matchRule.getMappings().stream().filter(matchMapping -> {
                // The mapping for the currency dimension is chosen by the dimension's id; a rule
                // without one makes get() throw.
                return Objects.equals(matchMapping.getDimId(), currencyDim.getId());
            }).findFirst().get();
            // 取值的字段。这里保存的是字段名称
            String bizProp = currencyMatchMapping.getBizProp();
            // 取值的类型。编码/名称/核算基础资料
            MatchPropType matchPropType = currencyMatchMapping.getMatchPropType();
            // 获取业务单据中的该字段的值
            String currencyValue = controlExecuteParam.getBillBizInfo().getBizProps().stream().filter(matchedBizProp -> Objects.equals(matchedBizProp.getBizProp(), bizProp))
                    .map(BizProps::getValue).filter(Objects::nonNull).map(String::valueOf).map(String::trim).findFirst().get();
            // 按取值的类型分组
            Set<String> currencyValueSet = currencyValueMap.computeIfAbsent(matchPropType.getProp(), key1 -> new HashSet<>());
            // A set, so ten bills in the same currency under the same property add one filter
            // value.
            currencyValueSet.add(currencyValue);
        }

        // Second pass: one bd_currency query per property, filtering that property with an "in"
        // over the collected values.
        for (Map.Entry<String, Set<String>> entry : currencyValueMap.entrySet()) {
            String entryKey = entry.getKey();
            String selectFields = String.join(",", "id", entryKey);
            // The name field is added when the property is something else, so fillRateInfo can
            // always read the name from the row.
            if (!Objects.equals(entryKey, MatchPropType.NAME.getProp())) {
                selectFields = String.join(",", selectFields, MatchPropType.NAME.getProp());
            }
            DynamicObjectCollection currencyDC = QueryServiceHelper.query("bd_currency", selectFields,
                    new QFilter[]{new QFilter(entryKey, "in", entry.getValue())});
            // Values with no row are left out of the map; fillRateInfo reports them when it looks
            // them up.
            if (EmptyUtil.isEmpty(currencyDC)) {
                continue;
            }
            for (DynamicObject dynamicObject : currencyDC) {
                String key = String.join("#", entryKey, dynamicObject.getString(entryKey));
                // putIfAbsent keeps the first row returned when two rows share the same property
                // value.
                currencyIdMap.putIfAbsent(key, dynamicObject);
            }
        }

        return currencyIdMap;
    }

    /**
     * Rebuilds the context's parameter list in place from the grouped match results; with no
     * results at all, every parameter is removed.
     */
    protected void fillAddControlExecuteParamIfNeed() {
        List<MatchResult> matchResultList = matchResultListResult.getData();
        List<ControlExecuteParam> controlParamList = controlContext.getControlExecuteParamList();
        if (CollectionUtils.isEmpty(matchResultList)) {
            controlParamList.clear();
            return;
        }

        // 按照关键字分组
        Map<String, List<MatchResult>> matchResultGroupMap = matchResultList.stream()
                .collect(Collectors.groupingBy(this::getMatchResultGroupKey));
        // Copies are collected separately and appended after the loop, so the list is changed
        // during iteration only through the iterator.
        List<ControlExecuteParam> newParam = new ArrayList<>(4);
        MatchResultProcess matchResultProcess = getMatchResultProcess();
        Iterator<ControlExecuteParam> iterator = controlParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            // Results are found by bill and rule group key, falling back to the original
            // parameter's key.
            List<MatchResult> matchDataResultList = getMatchDataResultList(matchResultGroupMap, controlExecuteParam);
            if (EmptyUtil.isEmpty(matchDataResultList)) {
                iterator.remove();
                continue;
            }
            // The first result is written into the parameter itself; a failed first result still
            // goes through the processor (which may record the error) before the parameter is
            // removed.
            MatchResult matchResult = matchDataResultList.get(0);
            matchResultProcess.process(controlExecuteParam, matchResult);
            if (!matchResult.isSuccess()) {
                iterator.remove();
            }
            // Each further result goes into a copy of the parameter. Example: results [ok, failed,
            // ok] keep the original with the first and append one copy for the third, so one
            // parameter becomes two.
            for (int i = 1; i < matchDataResultList.size(); i++) {
                ControlExecuteParam copy = controlExecuteParam.copy();
                MatchResult mr = matchDataResultList.get(i);
                matchResultProcess.process(copy, mr);
                if (mr.isSuccess()) {
                    newParam.add(copy);
                }
            }
        }
        controlParamList.addAll(newParam);
    }

    /**
     * An occupy operation records failures as per-bill errors in the control result; any other
     * operation type goes to the processor that records failed parameters on write.
     */
    public MatchResultProcess getMatchResultProcess() {
        if (controlContext.getPlanExecuteOpType().isOccupy()) {
            return new OccupyFailedMatchResultProcess(this);
        }
        return new ActualFailedMatchResultProcess(this);
    }

    /**
     * Returns null or empty when neither key has results, which makes the caller drop the
     * parameter.
     */
    private List<MatchResult> getMatchDataResultList(Map<String, List<MatchResult>> matchResultGroupMap, ControlExecuteParam controlExecuteParam) {
        // 先按当前参数的单据与规则分组键查找匹配结果
        // 查不到时需要找到原始的ControlExecuteParam,根据原始的进行匹配数据
        String key = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(),
                controlExecuteParam.getMatchRule());
        List<MatchResult> matchResultList = matchResultGroupMap.get(key);
        if (EmptyUtil.isNoEmpty(matchResultList)) {
            return matchResultList;
        }
        // 未找到匹配结果,则根据mergeKey从原始的ControlExecuteParam查找
        String mergeKey = controlExecuteParam.getMergeKey();
        // Without a merge key there is no original parameter to fall back to.
        if (EmptyUtil.isEmpty(mergeKey)) {
            return matchResultList;
        }
        // The original parameter must exist for a non-empty merge key, since its bill and rule are
        // read directly.
        ControlExecuteParam originalControlExecuteParam = controlContext.getOriginalControlExecuteParam(mergeKey);
        key = controlStrategyDelegate.getGroupKey(originalControlExecuteParam.getBillBizInfo(),
                originalControlExecuteParam.getMatchRule());
        matchResultList = matchResultGroupMap.get(key);
        return matchResultList;
    }

    /**
     * Uses the same group key function as getMatchDataResultList, so a result and the parameter
     * built from the same bill and rule land in the same group.
     */
    private String getMatchResultGroupKey(MatchResult matchResult) {
        return controlStrategyDelegate.getGroupKey(matchResult.getBillBizInfo(), matchResult.getMatchRule());
    }

    /**
     * Only called for successful results, by SuccessMatchResultProcess and its subclasses.
     */
    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
        controlExecuteParam.setMatchedReportDataList(matchResult.getMatchedReportDataList());
        controlExecuteParam.setMatchedSameReportDataList(matchResult.getSameDimReportDataList());
        // The optional list is copied into a new ArrayList so later changes to the parameter's
        // list do not alter the match result's list.
        controlExecuteParam.setOptionalMaybeNeedReportDataList(new ArrayList<>(matchResult.getOptionalReportDataList()));

        logger.info("匹配到的编制数据条数:{}", matchResult.getMatchedReportDataList().size());

        controlExecuteParam.setReportData(matchResult.getReportData());
        controlExecuteParam.setDetailDimBitMap(matchResult.getMatchedDetailDim());
        controlExecuteParam.setReportTypeId(matchResult.getReportTypeId());
        controlExecuteParam.setAccurateMatch(matchResult.isAccurateMatched());
        // The dimension info is copied, so copies made from one parameter can each hold their own.
        controlExecuteParam.setDimensionInfoBean(matchResult.getDimensionInfoBean().copy());
    }

    /**
     * Strategy for writing one match result into one control parameter; implementations also
     * decide how a failure is recorded.
     */
    interface MatchResultProcess {

        void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult);
    }

    /**
     * Base processor: fills match info on success and does nothing on failure.
     */
    static class SuccessMatchResultProcess implements MatchResultProcess {

        protected NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy;

        public SuccessMatchResultProcess(NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy) {
            this.matchInfoBackFillControlExecuteStrategy = matchInfoBackFillControlExecuteStrategy;
        }

        @Override
        public void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
            if (matchResult.isSuccess()) {
                matchInfoBackFillControlExecuteStrategy.fillMatchInfo(controlExecuteParam, matchResult);
            }
        }
    }

    /**
     * Used for occupy operations: adds each failed match to the control result as an error on its
     * bill.
     */
    static class OccupyFailedMatchResultProcess extends SuccessMatchResultProcess {

        public OccupyFailedMatchResultProcess(NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy) {
            super(matchInfoBackFillControlExecuteStrategy);
        }

        @Override
        public void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
            // A bill that already has an error in the control result is skipped entirely, so even
            // a successful result is not written into its parameter.
            ControlResult controlResult = matchInfoBackFillControlExecuteStrategy.controlResult;
            // 已在其他阶段失败
            if (controlResult.isError(controlExecuteParam.getBillBizInfo().getBillId())) {
                return;
            }
            super.process(controlExecuteParam, matchResult);
            if (matchResult.isSuccess()) {
                return;
            }
            // 非占用操作
            if (!matchInfoBackFillControlExecuteStrategy.controlContext.getPlanExecuteOpType().isOccupy()) {
                return;
            }
            // The match error message is attached to the bill id, so every parameter of the same
            // bill reports under one entry.
            controlResult.addErrMsg(controlExecuteParam.getBillBizInfo().getBillId(), matchResult.getErrorMsg());
        }
    }

    /**
     * Used for non-occupy operations: on write, failed parameters are recorded in the context
     * instead of as bill errors.
     */
    static class ActualFailedMatchResultProcess extends SuccessMatchResultProcess {

        public ActualFailedMatchResultProcess(NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy) {
            super(matchInfoBackFillControlExecuteStrategy);
        }

        @Override
        public void process(ControlExecuteParam controlExecuteParam, MatchResult matchResult) {
            super.process(controlExecuteParam, matchResult);
            if (matchResult.isSuccess()) {
                return;
            }
            // 非写入操作
            if (!matchInfoBackFillControlExecuteStrategy.controlContext.getPlanExecuteOpType().isWrite()) {
                return;
            }
            // The failure cause is set before the parameter is registered, so the failed list
            // holds parameters that already carry their message.
            controlExecuteParam.setFailedCause(matchResult.getErrorMsg());
            matchInfoBackFillControlExecuteStrategy.controlContext.addFailedControlExecuteParam(controlExecuteParam);
        }
    }
}

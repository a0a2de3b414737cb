/*
 * Checks whether a bill amount can be occupied against fund plan report rows under a control
 * strategy, and records accepted amounts in a ControlAmountCache. checkByStrategy finds the
 * strategy detail for the row's subject and picks the row actually checked, which is either the
 * row itself or its parent-period row. It runs checkAmount on that row and on each parent subject
 * the template lets users maintain. Each checkAmount sums the amounts of matching rows through
 * getMustDimensionReportData and getAvailableAmount, compares the result with the converted
 * amount, and adds error or warning messages to one shared ControlParamResultDTO. The cache is
 * updated only after every check passes, or at once for non-positive amounts, so later checks that
 * share the same cache see amounts already held.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.domain.service.IReportDataMatchService;
import kd.tmc.fpm.business.helper.ControlHelper;
import kd.tmc.fpm.business.helper.ControlMetricCalculateHelper;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.provider.ReportDataBaseDataProvider;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * Holds no per-call state of its own: everything about one submission travels in the
 * ControlParamDTO. That includes the strategy, the related-row query index, the amount cache and
 * the result messages. Only the logger and the dimension-type set are static.
 */
public class ControlService implements IControlService, IReportDataMatchService {

    private static Log logger = LogFactory.getLog(ControlService.class);

    /**
     * These four main dimensions are the ones every candidate row must match exactly in the
     * list-based matcher, and they are always listed in a "not matched" error. The set is made
     * unmodifiable once the static block has built it.
     */
    private static Set<DimensionType> SYSTEM_DIMENSION_TYPE;

    static {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(DimensionType.ORG);
        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        SYSTEM_DIMENSION_TYPE = Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * Budget-amount messages (insufficient balance, no matching row) come back inside a success
     * result via ControlParamResultDTO. Only missing configuration or a missing parent-period row
     * produces an error result, so callers must inspect the DTO's messages as well as the success
     * flag.
     */
    @Override
    public FpmOperateResult<ControlParamResultDTO> checkByStrategy(ControlParamDTO controlParamDTO) {
        logger.info("执行控制策略校验，校验参数:{}", controlParamDTO);
        ControlStrategy strategy = controlParamDTO.getControlStrategy();
        ReportData reportData = controlParamDTO.getReportData();
        DimMember currPeriodMember = controlParamDTO.getCurrPeriodMember();
        // The current period member must be a PeriodMember; any other DimMember subtype makes this
        // cast throw ClassCastException.
        PeriodMember periodMember = (PeriodMember) currPeriodMember;
        Long periodTypeId = periodMember.getPeriodTypeId();
        FundPlanSystem fundPlanSystem = controlParamDTO.getFundPlanSystem();
        // With no strategy the call fails with a localized message naming the plan system, the
        // organization member and the report period type. The get() calls throw
        // NoSuchElementException if the org id or period type id is not found in the system.
        if (Objects.isNull(strategy)) {
            Object orgId = reportData.getDimValByDimType(DimensionType.ORG, null);
            Dimension orgDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
            DimMember orgMember = orgDimension.getAllDimMemberList().stream()
                    .filter(dimMember -> Objects.equals(orgId, dimMember.getId())).findFirst().get();
            ReportPeriodType periodType = fundPlanSystem.getReportTypeList().stream()
                    .filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId())).findFirst().get();
            String errorMessage = String.format(ResManager.loadKDString("体系【%1$s】编报主体【%2$s】编报类型【%3$s】没有有效的控制策略",
                    "ControlService_0", "tmc-fpm-business", new Object[0]),
                    fundPlanSystem.getName(), orgMember.getName(), periodType.getName()
            );
            return FpmOperateResult.error(errorMessage);
        }
        List<ControlStrategyDetail> controlStrategyDetails = strategy.getControlStrategyDetails();
        // The map is keyed by subject id; two strategy details with the same subject make toMap
        // throw IllegalStateException.
        Map<Long, ControlStrategyDetail> strategyDetailMap = controlStrategyDetails.stream()
                .collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity()));
        Object curSubjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        // The lookup uses the submitted row's subject. An unconfigured subject or a balance-flow
        // subject passes with an empty result and leaves the cache untouched.
        ControlStrategyDetail strategyDetail = strategyDetailMap.get(curSubjectId);
        if (Objects.isNull(strategyDetail) || strategyDetail.getSubjectFlow() == SubjectFlowType.BALANCE) {
            return FpmOperateResult.success(new ControlParamResultDTO());
        }
        // get() throws when the strategy's report types do not contain the current period type.
        ReportType currentReportType = strategy.getReportType().stream().filter(reportType -> reportType.getId().equals(periodTypeId)).findFirst().get();
        logger.info("体系：{}控制策略:{},当前编报类型:{}", fundPlanSystem.getName(), strategy.getNumber(), currentReportType.getNumber());
        QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo = controlParamDTO.getRelateReportDataQueryIndexInfo();
        // The row may be the submitted one or its parent-period row; null is possible only when
        // the parent-period lookup found nothing usable.
        ReportData actualOperatorReportData = this.getActualOperatorReportData(controlParamDTO, currentReportType, periodMember);
        if (Objects.isNull(actualOperatorReportData)) {
            String errorMessage = String.format(ResManager.loadKDString("体系【%1$s】控制策略：%2$s为明细期间控制，编报类型%3$s不包含明细区间，按当期处理，父级编报数据为空",
                    "ControlService_1", "tmc-fpm-business", new Object[0]),
                    fundPlanSystem.getName(), strategy.getName(), currentReportType.getNumber()
            );
            return FpmOperateResult.error(errorMessage);
        }
        logger.info("编报数据id:{},对应的实际编报数据id:{}", reportData.getId(), actualOperatorReportData.getId());
        ControlParamResultDTO controlParamResultDTO = new ControlParamResultDTO();
        BigDecimal realAmount = controlParamDTO.getRealAmount();
        logger.info("【控制策略校验金额:】{}=【待预占金额:】{} + 【缓存可用余额:】{}", realAmount, controlParamDTO.getRealAmount(),
                controlParamDTO.getControlAmountCache().getAvailableLockAmt(reportData.getId()));
        // Zero or negative amounts bypass every balance check but still go through
        // updateControlAmtCache, so the cache also reflects amounts that reduce occupation.
        if (realAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // 非正金额无需校验，直接更新缓存额度
            this.updateControlAmtCache(controlParamDTO);
            return FpmOperateResult.success(controlParamResultDTO);
        }
        logger.info("开始控制策略....");
        // The subject is read again from the row actually checked. Here a missing detail is an
        // error result, unlike the submitted-row lookup above, which passes silently.
        Long subjectId = (Long) actualOperatorReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail controlStrategyDetail = strategyDetailMap.get(subjectId);
        if (controlStrategyDetail == null) {
            logger.info("当前科目没有配置控制测试，科目id：{}", subjectId);
            return FpmOperateResult.error(ResManager.loadKDString("当前科目没有配置控制策略", "ControlService_2", "tmc-fpm-business", new Object[0])/*当前科目没有配置控制策略*/);
        }
        // The configured parent subjects of the checked subject are later narrowed by
        // getNeedCheckSubject before their rows are checked.
        List<Long> allParentIdS = controlStrategyDetail.getAllParentIdS();
        // 检查实际占用记录的剩余可用余额是否满足占用金额
        boolean checkResult = this.checkAmount(strategyDetailMap,
                actualOperatorReportData, controlParamResultDTO, controlParamDTO);
        // A failed check returns right away, so no parent is checked and the cache is not updated.
        // The failure reason is already stored in controlParamResultDTO.
        if (!checkResult) {
            return FpmOperateResult.success(controlParamResultDTO);
        }
        // Throws KDBizException when the parameter has no template.
        List<Long> needCheckSubject = this.getNeedCheckSubject(allParentIdS, controlParamDTO.getTemplate());
        if (!CollectionUtils.isEmpty(needCheckSubject)) {
            // 存在非公式的待检测父级节点
            Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // One key built from the checked row's system dimensions is reused for every parent.
            // Only its subject value is replaced on each pass, so the parents are visited in the
            // order getNeedCheckSubject returns them.
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(actualOperatorReportData,
                    templateDim -> templateDim.getDimType().isSystemDim());
            for (Long currSubjectId : needCheckSubject) {
                dimensionInfoBean.replaceValueIfContains(subjectDim.getId(), currSubjectId);
                // A parent subject with no row in the index is skipped rather than treated as a
                // failure.
                ReportData parentReportData = relateReportDataQueryIndexInfo.findOne(dimensionInfoBean);
                if (parentReportData == null) {
                    continue;
                }
                boolean passAccessControl = this.checkAmount(strategyDetailMap,
                        parentReportData, controlParamResultDTO, controlParamDTO);
                // The first parent that fails stops the loop. Parents after it are not checked,
                // and the cache is left unchanged.
                if (!passAccessControl) {
                    return FpmOperateResult.success(controlParamResultDTO);
                }
            }
        }
        // The cache is updated only when the subject and all checked parents passed.
        this.updateControlAmtCache(controlParamDTO);
        return FpmOperateResult.success(controlParamResultDTO);
    }

    /**
     * Adds the amount to the cache for the submitted row, not the parent-period row that may have
     * been checked. The consumer from ControlHelper then spreads the amount to upper subjects.
     * When the report type has a detail period type, the rows of the parent period are updated the
     * same way.
     */
    private void updateControlAmtCache(ControlParamDTO controlParamDTO) {
        QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo = controlParamDTO.getRelateReportDataQueryIndexInfo();
        ControlAmountCache controlAmountCache = controlParamDTO.getControlAmountCache();
        BiConsumer<ReportData, BigDecimal> upperSubjectOccupyAmtConsumer = ControlHelper.getUpperSubjectOccupyAmtConsumer(
                controlAmountCache, controlParamDTO.getControlStrategy(), relateReportDataQueryIndexInfo, controlParamDTO.getControlStrategyDelegate());
        BigDecimal realAmount = controlParamDTO.getRealAmount();
        ReportData reportData = controlParamDTO.getReportData();
        // The amount is converted with the row's own getReportActAmount before it is stored, the
        // same conversion checkAmount compares against.
        controlAmountCache.updateLockAmount(reportData.getId(),
                reportData.getReportActAmount(realAmount));
        upperSubjectOccupyAmtConsumer.accept(reportData, realAmount);
        DimMember currPeriodMember = controlParamDTO.getCurrPeriodMember();
        PeriodMember periodMember = (PeriodMember) currPeriodMember;
        FundPlanSystem fundPlanSystem = controlParamDTO.getFundPlanSystem();
        // get() throws when the plan system has no report type for the current period type.
        ReportPeriodType reportPeriodType = fundPlanSystem.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportPeriodId(), periodMember.getPeriodTypeId())).findFirst().get();
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return;
        }
        // 如果编报数据为明细期间的数据，分别更新本期与上级期间的缓存额度
        Long periodMemberId = periodMember.getId();
        // The key comes from the submitted row without the system-dimension filter used when
        // checking parents, so parent-period rows are looked up by this whole dimension
        // combination.
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
        // Finds the current period member inside the key and swaps in its parent. For example, key
        // [10, 20, 301] with period 301 whose parent is 30 becomes [10, 20, 30], so the query
        // targets the same combination one period level up.
        int index = memberIdList.indexOf(periodMemberId);
        if (index == -1) {
            // 一般不会有这种情况
            return;
        }
        memberIdList.set(index, periodMember.getParentId());
        // Every matching parent-period row, not just the first, gets the lock amount and the
        // upper-subject propagation.
        List<ReportData> parentPeriodReportDataList = relateReportDataQueryIndexInfo.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(parentPeriodReportDataList)) {
            return;
        }
        parentPeriodReportDataList.forEach(rd -> {
            controlAmountCache.updateLockAmount(rd.getId(),
                    rd.getReportActAmount(realAmount));
            upperSubjectOccupyAmtConsumer.accept(rd, realAmount);
        });
    }

    /**
     * <p>获取待检测的父级科目</p>
     * 1.如果当前模板不是主表模板，直接返回当前节点的所有父级科目
     * 2.如果当前模板是主表模板，且存在公式核算项，父级科目到公式计算之后的科目的值是不可维护的，需要剔除
     *
     * @param allParentIdS 所有父级科目id
     * @param template     模板
     * @return 待检测的父级科目id
     */
    private List<Long> getNeedCheckSubject(List<Long> allParentIdS, ReportTemplate template) {
        // A null template is raised as a business exception instead of letting the formula check
        // hit a null.
        if (template == null) {
            logger.error("数据异常，匹配到的数据未查询到模板信息");
            throw new KDBizException(ResManager.loadKDString("数据异常，匹配到的数据未查询到模板信息", "ControlService_3", "tmc-fpm-business", new Object[0])/*数据异常，匹配到的数据未查询到模板信息*/);
        }
        // Outside the main-table template, every configured parent is checked as is.
        if (!template.isMainTable()) {
            return allParentIdS;
        }
        List<Long> result = new ArrayList<>(allParentIdS.size());
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Account settings are keyed by subject member id; two settings with the same member make
        // toMap throw IllegalStateException.
        Map<Long, TemplateAccountSetting> accountSettingMap =
                accountSettings.stream()
                        .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
        // Parents are taken in the order given, and the scan stops at the first formula-computed
        // one. For example, parents [A, B, C] with B computed by formula yield [A]; C is dropped
        // even if it is not a formula.
        for (Long subjectId : allParentIdS) {
            TemplateAccountSetting templateAccountSetting = accountSettingMap.get(subjectId);
            if (templateAccountSetting.getInputType() == ReportInputType.FORMULA) {
                // 公式核算项，该科目往上值不可维护，上级科目满足可提交条件
                return result;
            }
            result.add(subjectId);
        }
        return result;
    }

    /**
     * 检查是不是可以占用
     *
     * @param strategyDetailMap            控制策略明细
     * @param actualOperatorReportData     编制记录
     * @param controlParamResultDTO        返回消息
     * @param controlParamDTO              控制参数
     * @return 是否校验通过
     */
    private boolean checkAmount(Map<Long, ControlStrategyDetail> strategyDetailMap,
                                ReportData actualOperatorReportData,
                                ControlParamResultDTO controlParamResultDTO,
                                ControlParamDTO controlParamDTO) {
        // A null row counts as reaching the top subject and passes. checkByStrategy already skips
        // missing parents before calling, so this only matters for other callers.
        if (Objects.isNull(actualOperatorReportData)) {
            logger.info("待校验的实际编报数据为空，认为已到达顶级科目，检验通过。。。。");
            return true;
        }
        ControlStrategy controlStrategy = controlParamDTO.getControlStrategy();
        String strategyNumber = controlStrategy.getNumber();
        Long subjectId = (Long) actualOperatorReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        ControlStrategyDetail controlStrategyDetail = strategyDetailMap.get(subjectId);
        // The detail is looked up by the row's own subject, so each parent is checked against its
        // own intensity and coefficient.
        ControlIntensityType controlIntensity = controlStrategyDetail.getControlIntensity();
        FundPlanSystem fundPlanSystem = controlParamDTO.getFundPlanSystem();
        if (Objects.isNull(controlIntensity)) {
            // 未开启占用控制，直接校验成功
            return true;
        }
        // Two out-parameters are filled by getAvailableAmount: the dimension/value pairs used to
        // look up rows, and the raw summed plan amount before the control coefficient.
        Set<DimensionValue> matchedOptionalDim = new HashSet<>(4);
        AtomicReference<BigDecimal> planAmount = new AtomicReference<>(BigDecimal.ZERO);
        BigDecimal availableAmount = this.getAvailableAmount(controlStrategyDetail,
                actualOperatorReportData, controlParamDTO, matchedOptionalDim, planAmount);
        logger.info("体系：{},控制策略：{}，当前计划科目编码:{},当前科目所在记录的可用余额:{},计划金额总额度：{}",
                fundPlanSystem.getName(), strategyNumber, controlStrategyDetail.getSubjectNumber(), availableAmount, planAmount.get());
        BillBizInfo billBizInfo = controlParamDTO.getBillBizInfo();
        // The set stays empty when detail control is on but the parameter is not an accurate
        // match, because getAvailableAmount returns zero before any lookup. The bill then fails as
        // "not matched" rather than as insufficient balance.
        if (matchedOptionalDim.isEmpty()) {
            // 未匹配到编报数据
            this.addErrorMessageNotMatch(controlParamResultDTO, controlStrategy.getFundPlanSystem(), controlStrategyDetail, billBizInfo.getBillNo());
            return false;
        }
        // Dimension names are sorted by DimensionInfoHelper's score so the error or warning lists
        // them in a fixed dimension order.
        List<String> dimensionName = matchedOptionalDim
                .stream()
                .sorted(Comparator.comparing(ControlService::getDimensionScore))
                .map(dimensionValue -> getDimensionName(controlStrategy.getFundPlanSystem(), dimensionValue, actualOperatorReportData))
                .collect(Collectors.toList());
        // The bill amount is converted by the row before comparison, so both sides are in the
        // row's terms. The remaining balance after this occupation (available minus this amount)
        // is what the warning check below tests.
        BigDecimal realAmount = actualOperatorReportData.getReportActAmount(controlParamDTO.getRealAmount());
        // For example, available 800 against an amount of 1000 fails here. The message carries
        // plan total, requested amount, available amount and the row's unit; an exactly equal
        // amount passes.
        if (availableAmount.compareTo(realAmount) < 0) {
            //如果可用余额小于预计占用，说明可用的资金额度余额不足，后续的上级科目控制都没有意义，可以不再进行校验
            logger.info("资金计划额度不足，单据：{}匹配到体系：{}，的：{}的资金计划余额不足，当前剩余可用余额：{}，预计本次占用（实际扣减）{}", billBizInfo.getBillNo(), fundPlanSystem.getName(), dimensionName,
                    availableAmount, realAmount);
            controlParamResultDTO.addErrorMessage(new ControlParamResultDTO.ErrorMessage(billBizInfo.getBillNo(), fundPlanSystem, dimensionName, planAmount.get(), realAmount, availableAmount, actualOperatorReportData.getAmountUnit()));
            return false;
        }
        this.availableAmountWarn(
                controlStrategy, availableAmount.subtract(realAmount), planAmount.get(), controlParamResultDTO,
                remainAmount -> new ControlParamResultDTO.WarnMessage(billBizInfo.getBillNo(), fundPlanSystem,
                        dimensionName, planAmount.get(), BigDecimal.ZERO, remainAmount, actualOperatorReportData.getAmountUnit()));
        // Reached only when the balance covers the amount. A warning, if added, does not change
        // the outcome.
        return true;
    }

    private void addErrorMessageNotMatch(ControlParamResultDTO controlParamResultDTO, FundPlanSystem fundPlanSystem,
                                         ControlStrategyDetail controlStrategyDetail, String billNo) {
        // Without detail control bases no message is added, so checkAmount fails without an
        // explanatory message in that case.
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList =
                controlStrategyDetail.getDetailControlBasisList();
        if (CollectionUtils.isEmpty(detailControlBasisList)) {
            return;
        }
        // The list starts with the four system dimensions taken from the plan system, since every
        // match needs them.
        List<Dimension> dimensionList = new ArrayList<>(SYSTEM_DIMENSION_TYPE.size() + detailControlBasisList.size());
        for (DimensionType dimensionType : SYSTEM_DIMENSION_TYPE) {
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(dimensionType);
            dimensionList.add(dimension);
        }
        List<Dimension> detailDimList = fundPlanSystem.getDetailDimList();
        // Detail dimensions are keyed by id; a duplicate id makes toMap throw
        // IllegalStateException.
        Map<Long, Dimension> dimensionMap = detailDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        for (ControlStrategyDetail.DetailControlBasis detailControlBasis : detailControlBasisList) {
            DimensionType dimensionType = detailControlBasis.getDimensionType();
            // A basis with no type or with DETAILDIM type is resolved among the detail dimensions.
            // Any other type is resolved among the main dimensions by id.
            dimensionList.add(Objects.isNull(dimensionType) || dimensionType == DimensionType.DETAILDIM ? dimensionMap.get(detailControlBasis.getDimensionId()) :
                    fundPlanSystem.getMainDimensionByDimensionId(detailControlBasis.getDimensionId()));
        }
        // The first constructor argument, true, distinguishes this "not matched" error from the
        // insufficient-balance error built in checkAmount. Dimension names are sorted by
        // DimensionInfoHelper's score.
        controlParamResultDTO.addErrorMessage(new ControlParamResultDTO.ErrorMessage(true, billNo, fundPlanSystem,
                controlStrategyDetail.getSubjectName(), dimensionList.stream()
                .sorted(Comparator.comparing(DimensionInfoHelper::getScoreByDimensionType)).map(Dimension::getName)
                .collect(Collectors.toList())));
    }

    /**
     * <p>可用余额预警</p>
     *
     * @param controlStrategy       控制策略
     * @param remainAmount          剩余可用余额
     * @param planAmount            总预算额度
     * @param controlParamResultDTO 返回信息载体
     * @param warnMessage           预警消息构造
     */
    private void availableAmountWarn(
            ControlStrategy controlStrategy, BigDecimal remainAmount, BigDecimal planAmount,
            ControlParamResultDTO controlParamResultDTO,
            Function<BigDecimal, ControlParamResultDTO.WarnMessage> warnMessage) {
        // Nothing is checked when the strategy has warnings switched off.
        if (!controlStrategy.isNeedUnAvailableWarn()) {
            return;
        }
        Integer unAvailableWarn = controlStrategy.getUnAvailableWarn();
        // The threshold is a percentage of the raw summed plan amount, not the
        // coefficient-adjusted one. For example, plan 10000 with a setting of 20 gives 2000, so a
        // remainder of 1500 warns. Dividing an integer multiple by 100 always terminates, so the
        // exact divide cannot throw.
        BigDecimal warnAmount =
                planAmount.multiply(BigDecimal.valueOf(unAvailableWarn)).divide(BigDecimal.valueOf(100));
        // A remainder exactly equal to the threshold also warns. The message supplier receives the
        // remainder, and the threshold is set on the message afterwards.
        if (remainAmount.compareTo(warnAmount) <= 0) {
            ControlParamResultDTO.WarnMessage message = warnMessage.apply(remainAmount);
            message.setWarnAmount(warnAmount);
            logger.info(message.getMessage());
            controlParamResultDTO.addWarnMessage(message);
        }
    }

    /**
     * <p>获取对应编报数据的可用余额</p>
     * 1.如果未开启细项控制维度，则按主表维度与待提交的当前数据匹配
     * 2.如果开启开启细项控制维度，则按控制策略明细的设定的控制基准与当前待提交数据匹配
     *
     * @param controlStrategyDetail    控制策略明细
     * @param actualOperatorReportData 当前待提交数据
     * @param controlParamDTO          一次提交的封装信息
     * @return 编报数据的可用余额
     */
    private BigDecimal getAvailableAmount(ControlStrategyDetail controlStrategyDetail, ReportData actualOperatorReportData,
                                          ControlParamDTO controlParamDTO, Set<DimensionValue> matchedOptionalDim,
                                          AtomicReference<BigDecimal> planAmount) {
        // 需要按照维度匹配汇总的编报数据
        List<ReportData> mustDimensionReportData;
        // Without detail control an empty must-match set is passed, so rows are matched on the
        // system dimensions alone.
        if (!controlStrategyDetail.getDetailControl()) {
            mustDimensionReportData = this.getMustDimensionReportData(actualOperatorReportData, controlParamDTO.getRelateReportDataQueryIndexInfo(), Collections.emptySet(), matchedOptionalDim);
        } else {
            List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList =
                    controlStrategyDetail.getDetailControlBasisList();
            if (!controlParamDTO.isAccurateMatch()) {
                // 没有精确匹配数据，说明控制维度跟当前编报数据没有任何交集，这种情况可用余额按0处理
                return BigDecimal.ZERO;
            }
            // The parameter's matched dimensions are turned into (type, id) bases so they can be
            // compared with the configured bases.
            Set<ControlStrategyDetail.DetailControlBasis> matched = controlParamDTO.getMatchedDimensions().stream()
                    .map(dimension -> new ControlStrategyDetail.DetailControlBasis(dimension.getDimType(), dimension.getId()))
                    .collect(Collectors.toSet());
            // Only bases that are both configured on the strategy detail and matched for this
            // submission become required, compared by DetailControlBasis equality.
            Set<ControlStrategyDetail.DetailControlBasis> controlBasisSet =
                    detailControlBasisList.stream().filter(matched::contains).collect(Collectors.toSet());
            mustDimensionReportData =
                    this.getMustDimensionReportData(actualOperatorReportData, controlParamDTO.getRelateReportDataQueryIndexInfo(),
                            controlBasisSet, matchedOptionalDim);
        }
        // Both branches end in the same summation over the selected rows.
        return this.getAvailableAmount(mustDimensionReportData, controlStrategyDetail, planAmount, controlParamDTO);
    }

    /**
     * <p>
     * 计算汇总后的可用余额
     * 1. 按可用余额指标公式计算（计划金额取 计划金额 * 控制系数 / 100），再减去预占预扣减金额、实占预扣减金额与并发更新金额
     *
     * @param mustDimensionReportData 计算可用余额对应的编报数据
     * @param controlStrategyDetail   控制策略明细
     * @param controlParamDTO         控制参数
     * @return 可用余额
     */
    private BigDecimal getAvailableAmount(
            List<ReportData> mustDimensionReportData, ControlStrategyDetail controlStrategyDetail,
            AtomicReference<BigDecimal> planAmount, ControlParamDTO controlParamDTO) {
        // The cache holds amounts accepted earlier for the same cache instance; they are added to
        // the rows' own hold amounts. This is why updateControlAmtCache must run after each
        // accepted bill: otherwise a batch could occupy the same balance twice.
        ControlAmountCache controlAmountCache = controlParamDTO.getControlAmountCache();
        BigDecimal controlCoefficient = controlStrategyDetail.getControlCoefficient();
        BigDecimal playAmount = BigDecimal.ZERO;
        BigDecimal preAmount = BigDecimal.ZERO;
        BigDecimal aclAmount = BigDecimal.ZERO;
        BigDecimal holdLockAmt = BigDecimal.ZERO;
        BigDecimal holdActAmt = BigDecimal.ZERO;
        BigDecimal concurrentAmt = BigDecimal.ZERO;
        // Every selected row contributes its plan, lock, actual, hold and concurrent amounts, plus
        // the cached lock and actual amounts stored under its id.
        for (ReportData reportData : mustDimensionReportData) {
            playAmount = playAmount.add(reportData.getPlanAmt());
            preAmount = preAmount.add(reportData.getLockAmt());
            aclAmount = aclAmount.add(reportData.getActAmt());
            holdLockAmt = holdLockAmt.add(controlAmountCache.getAvailableLockAmt(reportData.getId())).add(reportData.getHoldLockAmt());
            holdActAmt = holdActAmt.add(controlAmountCache.getAvailableActAmt(reportData.getId())).add(reportData.getHoldActAmt());
            concurrentAmt = concurrentAmt.add(reportData.getConcurrentAmt());
        }
        // The raw plan total is exposed to checkAmount for messages and for the warning threshold.
        planAmount.set(playAmount);
        Set<Long> ids = mustDimensionReportData.stream().map(ReportData::getId).collect(Collectors.toSet());
        logger.info("参与可用余额计算的编制数据id：{},计算可用余额：控制系数：{} * 计划金额：{} / 100 - 预占金额：{} - 实占金额：{} - 预占预扣减金额：{} - 实占预扣减金额：{} - 并发更新金额：{}", ids,
                controlCoefficient, playAmount, preAmount, aclAmount, holdLockAmt, holdActAmt, concurrentAmt);
        // The coefficient is a percentage, rounded to 2 decimals HALF_DOWN. For example, 80 ×
        // 12345.67 / 100 = 9876.536, which becomes 9876.54.
        BigDecimal planAmt = controlCoefficient.multiply(playAmount).divide(new BigDecimal(100), 2, RoundingMode.HALF_DOWN);
        // The three sums are passed as strings to the plan system's available-amount metric
        // expression, so the formula comes from configuration rather than this code. The actual
        // amount is stored under the ACTMAT key.
        Map<TemplateMetricType, String> param = new HashMap<>();
        param.put(TemplateMetricType.PLANAMT, CommonUtils.getIfZeroValue(planAmt).toString());
        param.put(TemplateMetricType.LOCKAMT, CommonUtils.getIfZeroValue(preAmount).toString());
        param.put(TemplateMetricType.ACTMAT, CommonUtils.getIfZeroValue(aclAmount).toString());
        BigDecimal computedAmount = MetricValueUtils.computeByExpress(
                ControlMetricCalculateHelper.getMetricMember(controlParamDTO.getFundPlanSystem(), TemplateMetricType.AVAILABLEAMT), param);
        // Holds and concurrent amounts are subtracted after the expression. For example, a
        // computed 5000 with lock hold 300, actual hold 200 and concurrent 100 leaves 4400.
        return computedAmount.subtract(holdLockAmt).subtract(holdActAmt).subtract(concurrentAmt);
    }


    /**
     * <p>
     * 获取需要按照维度匹配汇总的编报数据
     * 1.如果未开启开启细项控制，则按主表维度与待提交的当前数据匹配
     * 2.如果开启开启细项控制，则按控制策略明细的设定的控制基准与当前待提交数据匹配
     *
     * @param actualOperatorReportData 当前待提交数据
     * @param queryIndexInfo           编报数据查询索引
     * @param mustMatchSet             需要精确匹配的维度
     * @param matchedOptionalDim       查找到的数据上的维度信息
     * @return 需要按照维度匹配汇总的编报数据
     */
    private List<ReportData> getMustDimensionReportData(ReportData actualOperatorReportData,
                                                        QueryIndexInfo<Long, ReportData> queryIndexInfo,
                                                        Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet,
                                                        Set<DimensionValue> matchedOptionalDim) {
        // An empty must-match set means only system dimensions are used, which is how the
        // non-detail-control path calls this method.
        logger.info("按明细项控制维度id：{}", mustMatchSet);
        // The base lookup key holds the row's system dimensions; required optional dimensions are
        // added to a copy below.
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(
                actualOperatorReportData, dim -> dim.getDimType().isSystemDim()
        );
        List<TemplateDim> dimList = actualOperatorReportData.getDimList();
        // Template dimensions keyed by dimension id; on a duplicate id the first is kept.
        Map<Long, TemplateDim> templateDimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        List<Object> dataDimValList = actualOperatorReportData.getDimValList();
        Map<Long, Object> optionDimValueMap = new HashMap<>(8);
        // The dimension list and the value list are read by the same index, so they must be
        // aligned position by position. Values of every non-detail dimension are kept for lookup
        // by dimension id.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (!templateDim.getDimType().isDetailDim()) {
                optionDimValueMap.put(templateDim.getDimensionId(), dataDimValList.get(i));
            }
            if (!templateDim.getDimType().isSystemDim()) {
            }
        }
        // Detail fields are collected apart from the key, because they are filtered in memory
        // after the indexed query rather than used in it.
        Set<Long> detailFields = new HashSet<>(8);
        DimensionInfoBean copy = dimensionInfoBean.copy();
        // Detail bases go to the in-memory filter. A non-detail basis adds its value to the key;
        // it defaults to 0L when the row lacks that dimension, and values EmptyUtil reports as
        // empty are left out.
        for (ControlStrategyDetail.DetailControlBasis controlBasis : mustMatchSet) {
            if (controlBasis.getDimensionType().isDetailDim()) {
                detailFields.add(controlBasis.getDimensionId());
                continue;
            }
            Object val = optionDimValueMap.getOrDefault(controlBasis.getDimensionId(), 0L);
            if (EmptyUtil.isEmpty(val)) {
                continue;
            }
            copy.addDimensionInfo(controlBasis.getDimensionId(), val);
        }
        // Only the copy carries the extra dimensions; the system-dimension bean stays unchanged.
        List<ReportData> list = queryIndexInfo.findList(copy);
        List<Long> dimensionIdList = copy.getDimensionIdList();
        List<Object> memberIdList = copy.getMemberIdList();
        // Every dimension of the query key is recorded even when the query finds nothing. The
        // caller's emptiness check therefore reflects whether a key existed, not whether rows were
        // found.
        for (int i = 0; i < dimensionIdList.size(); i++) {
            Long dimensionId = dimensionIdList.get(i);
            matchedOptionalDim.add(new DimensionValue(templateDimMap.get(dimensionId), memberIdList.get(i)));
        }
        if (EmptyUtil.isEmpty(list)) {
            return list;
        }
        // Rows are kept only when their detail field values equal the checked row's. Those detail
        // pairs are also recorded for the message text.
        if (EmptyUtil.isNoEmpty(detailFields)) {
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(actualOperatorReportData, detailFields);
            matchedOptionalDim.addAll(detailDimValueMap.entrySet().stream().map(entry -> new DimensionValue(templateDimMap.get(entry.getKey()), entry.getValue())).collect(Collectors.toList()));
            logger.info("编制数据id:{}，按明细字段:{}控，明细字段值：{}", actualOperatorReportData.getId(), detailFields, detailDimValueMap);
            Predicate<ReportData> predicate = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
            list = list.stream().filter(predicate::test).collect(Collectors.toList());
        }
        // For a sub-table row, main-table hits are preferred; when there are none, all hits are
        // kept.
        if (!actualOperatorReportData.isMainTable()) {
            logger.info("当前编制数据id:{}, 为精确匹配数据，且为子表数据，不需要再查找汇总子项，直接返回，匹配到的数据：{}", actualOperatorReportData.getId(), list);
            List<ReportData> dataList = list.stream().filter(ReportData::isMainTable).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(dataList)) {
                list = dataList;
            }
        } else {
            // For a main-table row, only hits in the same report as the checked row count toward
            // its balance.
            list = list.stream().filter(rd -> Objects.equals(rd.getReportId(), actualOperatorReportData.getReportId())).collect(Collectors.toList());
            logger.info("当前编制数据id:{}, 为精确匹配数据，且为主表数据，不需要再查找汇总子项，直接返回", actualOperatorReportData.getId());
        }
        return list;
    }

    /**
     * <p>
     * 获取需要按照维度匹配汇总的编报数据
     * 1.如果未开启开启细项控制，则按主表维度与待提交的当前数据匹配
     * 2.如果开启开启细项控制，则按控制策略明细的设定的控制基准与当前待提交数据匹配
     *
     * @param actualOperatorReportData 当前待提交数据
     * @param relReportDataList        待匹配的编报数据
     * @param mustMatchSet             需要精确匹配的维度
     * @param matchedOptionalDim       查找到的数据上的维度信息
     * @return 需要按照维度匹配汇总的编报数据
     */
    @Deprecated
    private List<ReportData> getMustDimensionReportData(ReportData actualOperatorReportData,
                                                        List<ReportData> relReportDataList,
                                                        Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet,
                                                        Set<DimensionValue> matchedOptionalDim) {
        // Scans candidate rows one by one. A row is accepted when every system dimension equals
        // the checked row's and every required basis is matched. Only accepted rows from the same
        // report are collected.
        List<ReportData> reportDataList = new ArrayList<>(relReportDataList.size() / 2);
        boolean find = true;
        logger.info("开始获取需要汇总的维度上的编制数据....");
        logger.info("按明细项控制维度id：{}", mustMatchSet);
        Set<DimensionValue> matchedOptionalDimTmp = new HashSet<>(SYSTEM_DIMENSION_TYPE.size() + mustMatchSet.size());
        logger.info("当前编制数据id:{},编制维度：{}",
                actualOperatorReportData.getId(),
                actualOperatorReportData.getDimList().stream().collect(Collectors.toMap(TemplateDim::getDimensionId,
                        TemplateDim::getDimensionName)));
        for (ReportData reportData : relReportDataList) {
            // Rows with no period value are treated as remark-column data and never take part in
            // control.
            boolean isEmpty = EmptyUtil.isEmpty(reportData.getDimValByDimType(DimensionType.PERIOD, null));
            if (isEmpty) {
                // 如果期间为空，则认为是备注项数据，控制策略不校验备注项
                logger.info("当前编制数据id:{}, 当前数据期间为空，判断为备注列数据，故过滤掉", reportData.getId());
                continue;
            }
            List<TemplateDim> dimList = reportData.getDimList();
            // Optional dimensions and detail fields are compared only when some basis is required;
            // otherwise every non-system dimension is ignored.
            boolean optional = !mustMatchSet.isEmpty();
            // A fresh copy per row; each matched basis is removed, so whatever remains at the end
            // is unmatched.
            Set<ControlStrategyDetail.DetailControlBasis> optionalSet = new HashSet<>(mustMatchSet);
            logger.info("查找匹配的编制数据，待匹配的编制数据id:{},编制维度：{}",
                    reportData.getId(),
                    reportData.getDimList().stream().collect(Collectors.toMap(TemplateDim::getDimensionId,
                            TemplateDim::getDimensionName)));
            for (TemplateDim templateDim : dimList) {
                DimensionType dimType = templateDim.getDimType();
                // 固定维度，与当前编制数据的维度进行对比
                Object dimensionId = reportData.getDimValByDimType(dimType, templateDim.getDetailDimType());
                // Any system-dimension mismatch rejects the row at once and breaks out of the
                // dimension loop.
                if (SYSTEM_DIMENSION_TYPE.contains(dimType)) {
                    Object actualDimensionId = actualOperatorReportData.getDimValByDimType(dimType, templateDim.getDetailDimType());
                    if (dimensionId.equals(actualDimensionId)) {
                        matchedOptionalDimTmp.add(new DimensionValue(templateDim, actualDimensionId));
                        continue;
                    }
                    logger.info("待匹配的编制数据id:{},维度:{}对应的成员不匹配，实际成员id:{}，待匹配成员id:{}",
                            reportData.getId(), templateDim.getDimensionName(), actualDimensionId, dimensionId);
                    find = false;
                    break;
                }
                // 可选维度或者细项字段
                if (!optional) {
                    logger.info("未开启按明细项控制，不匹配可选额度");
                    continue;
                }
                Long originalDimensionId = templateDim.getDimensionId();
                ControlStrategyDetail.DetailControlBasis detail =
                        new ControlStrategyDetail.DetailControlBasis(templateDim.getDimType(), originalDimensionId);
                // Dimensions not chosen as control bases never reject a row.
                if (!optionalSet.contains(detail)) {
                    // 未勾选的可选维度和明细字段不进行过滤
                    continue;
                }
                Object dimValByDimType = actualOperatorReportData.getDimValByDimType(dimType, templateDim.getDetailDimType());
                if (dimensionId.equals(dimValByDimType)) {
                    optionalSet.remove(detail);
                    logger.info("待匹配的编制数据id:{},可选维度或明细字段:{}对应的成员匹配，实际成员id:{}，待匹配成员id:{}",
                            reportData.getId(), templateDim.getDimensionName(), dimValByDimType, dimensionId);
                    matchedOptionalDimTmp.add(new DimensionValue(templateDim, dimensionId));
                    continue;
                }
                logger.info("待匹配的编制数据id:{},可选维度或明细字段:{}对应的成员不匹配，实际成员id:{}，待匹配成员id:{}",
                        reportData.getId(), templateDim.getDimensionName(), dimValByDimType, dimensionId);
                find = false;
                break;
            }
            // A required basis the row does not carry at all also rejects it, because it is never
            // removed from the copy.
            if (!mustMatchSet.isEmpty() && !optionalSet.isEmpty()) {
                logger.info("开启了按明细项控制，需匹配可选维度或明细字段：{}，未匹配成功可选维度或明细字段：{}", mustMatchSet, optionalSet);
                find = false;
            }
            if (find) {
                // Only the first accepted row's dimension pairs are copied to the caller's set;
                // later accepted rows leave it unchanged.
                if (matchedOptionalDim.isEmpty()) {
                    logger.info("匹配成功,匹配到的维度:{}", matchedOptionalDimTmp.stream()
                            .map(DimensionValue::getTemplateDim)
                            .map(TemplateDim::getDimensionName)
                            .collect(Collectors.toList()));
                    matchedOptionalDim.addAll(matchedOptionalDimTmp);
                    matchedOptionalDimTmp.clear();
                }
                logger.info("匹配成功，当前编报数据id:{}，编制表id：{},匹配到的编报数据id：{}，编制表id：{}",
                        actualOperatorReportData.getId(), actualOperatorReportData.getReportId(),
                        reportData.getId(), reportData.getReportId());
                // Rows from other reports may match on dimensions but are not summed.
                if (Objects.equals(actualOperatorReportData.getReportId(), reportData.getReportId())) {
                    reportDataList.add(reportData);
                }
            } else {
                // Pairs gathered from a rejected row are discarded so they do not leak into the
                // next candidate.
                matchedOptionalDimTmp.clear();
            }
            // The flag is reset so each candidate starts out accepted.
            find = true;
        }
        // A main-table row keeps only main-table matches. Otherwise main-table matches with a
        // period are preferred, falling back to everything collected.
        boolean mainTable = actualOperatorReportData.isMainTable();
        if (mainTable) {
            logger.info("当前编制数据id:{}, 为精确匹配数据，且为主表数据，不需要再查找汇总子项，直接返回", actualOperatorReportData.getId());
            return reportDataList.stream().filter(ReportData::isMainTable).collect(Collectors.toList());
        }
        List<ReportData> mainTableReportDataList = reportDataList.stream().filter(ReportData::isMainTable)
                .filter(rd -> EmptyUtil.isNoEmpty(rd.getDimValByDimType(DimensionType.PERIOD, null)))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(mainTableReportDataList)) {
            return mainTableReportDataList;
        }
        return reportDataList;
    }

    /**
     * <p>
     * 获取实际进行占用校验的编报记录
     * 1.如果期间控制策略为按明细期间控制，且编报类型存在明细期间，则直接使用当前编报记录
     * 2.否则如果当前期间为编报类型的明细期间，则获取明细期间的上级期间的编报数据
     * 3.其他情况直接使用当前编报记录
     *
     * @param controlParamDTO     一次提交的封装信息
     * @param currentReportType   当前控制策略匹配到的编报类型
     * @param periodMember        当前期间成员
     * @return 实际进行占用校验的编报记录
     */
    private ReportData getActualOperatorReportData(ControlParamDTO controlParamDTO, ReportType currentReportType,
                                                   PeriodMember periodMember) {
        ControlStrategy strategy = controlParamDTO.getControlStrategy();
        ReportData reportData = controlParamDTO.getReportData();
        PeriodControlStrategyType periodControlStrategyType = strategy.getPeriodControlStrategyType();
        PeriodType detailPeriodType = currentReportType.getDetailPeriodType();
        // Under detail-period control the detail row is checked directly, provided the report type
        // actually has a detail period.
        if (periodControlStrategyType == PeriodControlStrategyType.DETAIL_PERIOD_CONTROL && Objects.nonNull(detailPeriodType)) {
            logger.info("控制策略:{},期间控制策略：{}为按明细空,编报类型明细区间:{},编报数据id:{}",
                    strategy.getNumber(), periodControlStrategyType.getNumber(), detailPeriodType.getNumber(), reportData.getId());
            // 编报类型存在明细期间，且期间控制策略为明细期间
            return reportData;
        }
        QueryIndexInfo<Long, ReportData> queryIndexInfo = controlParamDTO.getRelateReportDataQueryIndexInfo();
        // Only a period whose type is the detail period type is redirected to its parent period;
        // any other period is checked as is.
        if (Objects.nonNull(detailPeriodType) && periodMember.getPeriodType() == detailPeriodType) {
            // 如果当前编报数据期间为明细期间，则获取当前编报记录的上级期间的编报记录
            Long parentId = periodMember.getParentId();
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
            // The period member in the key is replaced by its parent, keeping every other
            // dimension value.
            dimensionInfoBean.replaceValueIfContains(periodMember.getDimensionId(), parentId);
            DetailControlInfo detailControlInfo = controlParamDTO.getDetailControlInfo();
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
            Long subjectId = (Long) reportData.getDimValByDimType(DimensionType.SUBJECTS);
            Set<Long> detailDimIds;
            // The assignment inside the condition runs only if the first two tests are false, so
            // detailDimIds is always set when the filtering code below runs. A single hit, no
            // detail info, or no detail dimensions for the subject means the first hit is used, or
            // null when there is none.
            if (list.size() == 1 || detailControlInfo == null || EmptyUtil.isEmpty(detailDimIds = detailControlInfo.getDetailDimIds(subjectId))) {
                ReportData parentReportData = list.isEmpty() ? null : list.get(0);
                logger.info("控制策略:{},期间控制策略：{},编报类型明细期间：{}，按当期处理，获取上级当期编报数据，精确匹配的编报数据id:{},获取到的父级编报数据id:{}",
                        strategy.getNumber(), periodControlStrategyType.getNumber(), detailPeriodType, reportData.getId(),
                        Objects.isNull(parentReportData) ? "" : parentReportData.getId());
                return parentReportData;
            }
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, detailDimIds);
            Predicate<ReportData> detailFieldMatchFilter = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
            // 如果匹配到多个编报数据，则需要按明细字段进行后续的过滤动作
            ReportData parentReportData = list.stream()
                    .filter(detailFieldMatchFilter)
                    .findFirst().orElse(null);
            logger.info("控制策略:{},期间控制策略：{},编报类型明细期间：{}，按当期处理，获取上级当期编报数据，精确匹配的编报数据id:{},获取到的父级编报数据id:{}",
                    strategy.getNumber(), periodControlStrategyType.getNumber(), detailPeriodType, reportData.getId(),
                    Objects.isNull(parentReportData) ? "" : parentReportData.getId());
            return parentReportData;
        } else {
            logger.info("控制策略:{},期间控制策略：{}，按当期处理,编报数据id:{}", strategy.getNumber(), periodControlStrategyType.getNumber(), reportData.getId());
            // Reached when the report type has no detail period or the current period is not of
            // that type.
            return reportData;
        }
    }

    /**
     * A throwaway set is passed because callers of this overload need only the rows, not the
     * matched dimension pairs.
     */
    @Override
    public List<ReportData> getMustDimensionReportData(ReportData actualOperatorReportData, QueryIndexInfo<Long, ReportData> queryIndexInfo, Set<ControlStrategyDetail.DetailControlBasis> mustMatchSet) {
        return this.getMustDimensionReportData(actualOperatorReportData, queryIndexInfo, mustMatchSet, new HashSet<>(2));
    }

    /**
     * Looks up the row that differs from the given one only in one dimension's member, which is
     * replaced by parentId. The result is null when no such row exists.
     */
    @Override
    public ReportData getParentReportData(ReportData reportData, QueryIndexInfo<Long, ReportData> queryIndexInfo, Long parentId, Long dimensionId) {
        logger.info("获取父级的编制数据，父维度id：{}，父维度成员id：{}，当前编制数据：{}", dimensionId, parentId, reportData.getId());
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        dimensionInfoBean.replaceValueIfContains(dimensionId, parentId);
        ReportData one = queryIndexInfo.findOne(dimensionInfoBean);
        logger.info("查找父级编制数据:{},维度组合：{}，当前编制数据:{}", one, dimensionInfoBean, reportData.getId());
        return one;
    }

    /**
     * Builds a temporary Dimension carrying only id, type and detail type so the shared scoring
     * helper can rank a template dimension.
     */
    private static int getDimensionScore(DimensionValue dimensionValue) {
        TemplateDim templateDim = dimensionValue.getTemplateDim();
        DimensionType dimType = templateDim.getDimType();
        Dimension dimension = new Dimension();
        dimension.setId(templateDim.getDimensionId());
        dimension.setDimType(dimType);
        dimension.setDetailDimType(templateDim.getDetailDimType());
        return DimensionInfoHelper.getScoreByDimensionType(dimension);
    }

    /**
     * A main dimension resolves its member name, or "" when the member is not in the dimension. A
     * detail field is rendered from its value.
     */
    private static String getDimensionName(FundPlanSystem fundPlanSystem, DimensionValue dimensionValue,
                                           ReportData reportData) {
        TemplateDim templateDim = dimensionValue.getTemplateDim();
        DetailDimType detailDimType = templateDim.getDetailDimType();
        if (Objects.isNull(detailDimType)) {
            Dimension dimension = fundPlanSystem.getMainDimensionByDimType(templateDim.getDimType());
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            return allDimMemberList.stream()
                    .filter(dimMember -> dimMember.getId().equals(dimensionValue.getValue()))
                    .map(DimMember::getName).findFirst().orElse("");
        } else {
            // 明细字段
            Dimension dimension = fundPlanSystem.getDetailDimensionByDetailType(detailDimType);
            return getValueForDetailDimension(dimension, dimensionValue.getValue(), reportData);
        }
    }

    /**
     * Base-data fields are resolved to a name. A multi-type base-data value is treated as an
     * entity type name and shown by its display name. Anything else, including an unknown entity
     * type, falls through to plain text.
     */
    private static String getValueForDetailDimension(Dimension dimension, Object detailMemberValue,
                                                     ReportData reportData) {
        MemberType memberType = dimension.getMemberType();
        if (memberType == MemberType.BASE_DATA) {
            logger.info("明细字段：{},类型为基础资料，值为：{}", dimension.getName(), detailMemberValue);
            return getValueForBaseData(dimension, detailMemberValue, reportData);
        }
        if (memberType == MemberType.MUTI_BASE_DATA) {
            // 多类型基础资料
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(StringHelper.getStringValue(detailMemberValue));
            if (Objects.nonNull(dataEntityType)) {
                return dataEntityType.getDisplayName().getLocaleValue();
            }
        }
        return getValue(detailMemberValue);
    }

    /**
     * The provider is built over this single row, so it can resolve only base data the row refers
     * to.
     */
    private static String getValueForBaseData(Dimension dimension, Object detailMemberValue,
                                              ReportData reportData) {
        List<ReportData> reportDataList = new ArrayList<>(2);
        reportDataList.add(reportData);
        ReportDataBaseDataProvider reportDataBaseDataProvider = new ReportDataBaseDataProvider(reportDataList);
        DetailDimType detailDimType = dimension.getDetailDimType();
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        logger.info("维度值：{}", dimValList);
        DynamicObject baseData = null;
        // A counterparty name has no fixed entity type; the type is read from the counterparty
        // type column at the same index of the row's values.
        if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
            // 交易对方，基础资料类型取自交易对方类型字段的值
            Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
            if (first.isPresent()) {
                int typeIndex = dimList.indexOf(first.get());
                String bdEntity = (String) dimValList.get(typeIndex);
                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
            }
        } else if (detailDimType != DetailDimType.BANK_CATE && detailDimType != DetailDimType.BANK_ACCOUNT &&
                detailDimType != DetailDimType.BUSINESS_PARTNER) {
            if (DetailDimType.isExtraField(detailDimType) && MemberType.BASE_DATA == dimension.getMemberType()) {
                String bdEntity = dimension.getBaseDataType();
                logger.info("自定义明细字段:{},对应的基础资料类型为：{},基础资料id：{}", dimension.getName(), bdEntity, detailMemberValue);
                baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
            }
        } else {
            // These three field types carry their entity name in the enum's extension value.
            String bdEntity = (String) detailDimType.getExtVal();
            logger.info("明细字段:{},对应的基础资料类型为：{},基础资料id：{}", dimension.getName(), bdEntity, detailMemberValue);
            baseData = reportDataBaseDataProvider.getBaseData(bdEntity, detailMemberValue);
        }
        // When no base data record was found, the raw value is shown instead.
        if (Objects.isNull(baseData)) {
            return detailMemberValue.toString();
        }
        String name = baseData.getString("name");
        // An empty name also falls back to the raw value.
        return StringUtils.isEmpty(name) ? detailMemberValue.toString() : name;
    }

    /**
     * Dates are shown as yyyy-MM-dd. A new formatter is made on each call because SimpleDateFormat
     * is not thread-safe; other values use toString.
     */
    private static String getValue(Object detailMemberValue) {
        if (detailMemberValue instanceof Date) {
            // 日期转换一下
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = (Date) detailMemberValue;
            return dateFormat.format(date);
        } else {
            return detailMemberValue.toString();
        }
    }

    /**
     * 维度与维度值对
     **/
    static class DimensionValue {
        /**
         * Pairs a template dimension with the member value it matched. equals and hashCode are not
         * overridden, so the HashSets holding these pairs compare them by identity.
         */
        private TemplateDim templateDim;
        private Object value;

        public TemplateDim getTemplateDim() {
            return templateDim;
        }

        public void setTemplateDim(TemplateDim templateDim) {
            this.templateDim = templateDim;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * Both fields are stored as given; the template dimension may be null when its id was not
         * found on the row.
         */
        public DimensionValue(TemplateDim templateDim, Object value) {
            this.templateDim = templateDim;
            this.value = value;
        }
    }
}

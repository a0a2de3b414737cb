/*
 * Base for internal offset strategies. The constructor turns an InternalOffsetParam into the
 * header of an InnerCancelRecord. Subclasses then use the protected helpers to convert amounts
 * into the record's unit, sum amounts by subject, read dimension values from plan rows, and build
 * offset details and per-group totals. Optional dimension members are spread over three slots,
 * each tied to a setter name in OPTIONAL_DIM_SET_METHODS, and the same slot rule fills both the
 * record header and every detail. A relation map passed in by the caller and shared across groups
 * remembers which slot each dimension uses.
 */
package kd.tmc.fpm.business.service.interior.offset.service.impl;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancleTotal;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.service.interior.offset.model.AuxiliaryDataInfo;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetDetailModel;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.model.OptionalDimSetValInfo;
import kd.tmc.fpm.business.service.interior.offset.service.IInternalOffset;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 对内抵销策略抽象类
 * 根据抵销入参生成抵销记录的表头信息，并提供金额换算、抵销明细与抵销合计的公共构建方法
 */
public abstract class AbsInternalOffsetStrategy implements IInternalOffset {

    /** 可选维度对应抵销明细的赋值方法，按可选维度顺序 */
    private static final String[] OPTIONAL_DIM_SET_METHODS = {"setOtherDimId", "setOtherDimId1", "setOtherDimId2"};

    /**
     * Input of this offset run; getOptionalDimSlot reads it again each time a detail is filled.
     */
    protected InternalOffsetParam internalOffsetParam;

    /** 本次抵销生成的抵销记录 */
    protected InnerCancelRecord innerCancelRecord;

    public AbsInternalOffsetStrategy(InternalOffsetParam internalOffsetParam) {
        // Order matters: getOptionalDimSlot runs while the header is built and reads
        // internalOffsetParam, so that field must be assigned first.
        this.internalOffsetParam = internalOffsetParam;
        this.innerCancelRecord = buildInnerCancelRecord(internalOffsetParam);
    }

    /**
     * 抵销记录表头：规则、汇总方案、币别、期间、科目及可选维度
     */
    private InnerCancelRecord buildInnerCancelRecord(InternalOffsetParam param) {
        InnerCancelRecord record = new InnerCancelRecord();
        AuxiliaryDataInfo auxiliaryData = param.getAuxiliaryData();
        // The auxiliary data and its subject config are required. The rule, plan system, sum plan
        // record, and period and currency members are optional, and their header fields stay unset
        // when they are absent.
        InnerRuleSubjectConfig subjectConfig = auxiliaryData.getSubjectConfig();
        InnerCancelRule innerCancelRule = param.getInnerCancelRule();
        if (Objects.nonNull(innerCancelRule)) {
            record.setCancelRuleId(innerCancelRule.getId());
            record.setCancelRuleName(innerCancelRule.getName());
        }
        record.setCancelRuleEntryId(subjectConfig.getId());
        record.setCancelRuleEntryName(subjectConfig.getName());
        record.setDiffProcessModeType(subjectConfig.getDiffProcessMode());
        if (Objects.nonNull(param.getPlanSystem())) {
            record.setSystemId(param.getPlanSystem().getId());
        }
        // The amount unit copied here becomes the target unit of transferAmt, so without a sum
        // plan record amounts are never converted.
        SumPlanRecord sumPlanRecord = param.getSumPlanRecord();
        if (Objects.nonNull(sumPlanRecord)) {
            record.setSumPlanRecordId(sumPlanRecord.getId());
            record.setSumPlanSumType(sumPlanRecord.getSumPlanSumType());
            record.setOrgReportTypeId(sumPlanRecord.getReportPeriodTypeId());
            record.setOrgId(sumPlanRecord.getOrgId());
            record.setOrgReportPeriod(sumPlanRecord.getReportPeriodId());
            record.setExchangeRateTableId(sumPlanRecord.getExchangeRateTableId());
            record.setRateDate(sumPlanRecord.getRateDate());
            record.setAmountUnit(sumPlanRecord.getAmountUnit());
        }
        if (Objects.nonNull(auxiliaryData.getPeriodDimMember())) {
            record.setCancelPeriod(auxiliaryData.getPeriodDimMember().getId());
        }
        if (Objects.nonNull(auxiliaryData.getCurrencyDimMember())) {
            record.setCurrencyId(auxiliaryData.getCurrencyDimMember().getId());
            record.setCurrency(auxiliaryData.getCurrencyId());
        }
        // Subject id lists keep the configured order and drop null entries.
        record.setInflowSubject(getSubjectIds(subjectConfig.getInSubjectOrderList()));
        record.setOutflowSubject(getSubjectIds(subjectConfig.getOutSubjectOrderList()));
        // 可选维度成员按规则中的可选维度归类
        List<List<Long>> optionalDimIds = new ArrayList<>(OPTIONAL_DIM_SET_METHODS.length);
        for (int i = 0; i < OPTIONAL_DIM_SET_METHODS.length; i++) {
            optionalDimIds.add(new ArrayList<>(2));
        }
        List<DimMember> optionalDimMembers = auxiliaryData.getOptionalDimMembers();
        if (EmptyUtil.isNoEmpty(optionalDimMembers)) {
            for (int i = 0; i < optionalDimMembers.size(); i++) {
                DimMember member = optionalDimMembers.get(i);
                // Example: with members A, B, C and a rule that lists B in its second list, A goes
                // to slot 0 by position, B to slot 1 by the rule, and C to slot 2 by position.
                optionalDimIds.get(getOptionalDimSlot(member, i)).add(member.getId());
            }
        }
        record.setOtherOptionalDimList(optionalDimIds.get(0));
        record.setOtherOptionalDim1List(optionalDimIds.get(1));
        record.setOtherOptionalDim2List(optionalDimIds.get(2));
        Date now = new Date();
        // Creator and modifier are the current request user, and one timestamp serves as both
        // create and modify time.
        long userId = RequestContext.get().getCurrUserId();
        record.setCreator(userId);
        record.setModifier(userId);
        record.setCreateTime(now);
        record.setModifyTime(now);
        // The detail and total lists start empty for subclasses to fill.
        record.setCancelDetailList(new ArrayList<>(0));
        record.setInnerCancleTotals(new ArrayList<>(0));
        return record;
    }

    /**
     * 可选维度成员属于规则中第几个可选维度（0、1、2），规则未区分时按成员顺序
     */
    private int getOptionalDimSlot(DimMember member, int position) {
        // The first of the rule's three lists that contains the member id decides the slot. With
        // no rule or no match, the position is used and capped at 2, so a fifth member (position
        // 4) lands in slot 2.
        InnerCancelRule innerCancelRule = internalOffsetParam.getInnerCancelRule();
        if (Objects.nonNull(innerCancelRule)) {
            List<List<Long>> ruleDims = new ArrayList<>(3);
            ruleDims.add(innerCancelRule.getOtherOptionalDimList());
            ruleDims.add(innerCancelRule.getOtherOptionalDim1List());
            ruleDims.add(innerCancelRule.getOtherOptionalDim2List());
            for (int i = 0; i < ruleDims.size(); i++) {
                if (EmptyUtil.isNoEmpty(ruleDims.get(i)) && ruleDims.get(i).contains(member.getId())) {
                    return i;
                }
            }
        }
        return Math.min(position, OPTIONAL_DIM_SET_METHODS.length - 1);
    }

    private List<Long> getSubjectIds(List<InnerRuleSubjectConfig.SubjectOrder> subjectOrders) {
        // A null or empty input yields a new empty list, never null.
        if (EmptyUtil.isEmpty(subjectOrders)) {
            return new ArrayList<>(0);
        }
        return subjectOrders.stream().filter(Objects::nonNull)
                .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                .collect(Collectors.toList());
    }

    /**
     * 金额换算：将计划数据的金额从其金额单位换算为抵销记录的金额单位，空金额按0处理
     */
    protected BiFunction<AmountUnit, BigDecimal, BigDecimal> transferAmt() {
        // The target unit is read when transferAmt is called. A null amount becomes 0, and a
        // missing unit on either side or equal units return the amount unchanged. Otherwise the
        // enum name is looked up in AmountUnitEnum, so both enums must share constant names or
        // valueOf throws IllegalArgumentException.
        AmountUnit targetUnit = innerCancelRecord.getAmountUnit();
        return (sourceUnit, amount) -> {
            if (Objects.isNull(amount)) {
                return BigDecimal.ZERO;
            }
            if (Objects.isNull(sourceUnit) || Objects.isNull(targetUnit) || sourceUnit == targetUnit) {
                return amount;
            }
            return AmountUtil.convert(AmountUnitEnum.valueOf(sourceUnit.name()), AmountUnitEnum.valueOf(targetUnit.name()), amount);
        };
    }

    /**
     * 合计指定科目下计划数据的金额（已换算）
     */
    protected BigDecimal calcSumAcctAmt(List<InnerRuleSubjectConfig.SubjectOrder> subjectOrders, List<ReportDataQueryResult> dataResult) {
        // Empty subjects or empty data give 0. Otherwise, rows whose SUBJECTS value is one of the
        // configured subject ids are kept, and each row's original plan amount is converted before
        // summing.
        if (EmptyUtil.isEmpty(subjectOrders) || EmptyUtil.isEmpty(dataResult)) {
            return BigDecimal.ZERO;
        }
        Set<Long> subjectIds = subjectOrders.stream().filter(Objects::nonNull)
                .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                .collect(Collectors.toSet());
        return dataResult.stream().filter(Objects::nonNull)
                .filter(o -> subjectIds.contains(getAppointDimVal(DimensionType.SUBJECTS, o)))
                .map(o -> transferAmt().apply(o.getAmountUnit(), o.getOriginalPlanAmt()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 获取指定维度的成员id，数据中无该维度时返回null
     */
    protected Long getAppointDimVal(DimensionType dimType, ReportDataQueryResult queryResult) {
        // Only the shorter of the two lists is walked. When a dimension type appears more than
        // once, the last non-empty value wins, and its text is parsed as a Long.
        List<TemplateDim> dimList = queryResult.getDimList();
        List<Object> dimValList = queryResult.getDimValList();
        if (EmptyUtil.isEmpty(dimList) || EmptyUtil.isEmpty(dimValList)) {
            return null;
        }
        Long memberId = null;
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            Object value = dimValList.get(i);
            if (dimType == dimList.get(i).getDimType() && EmptyUtil.isNoEmpty(value)) {
                memberId = Long.valueOf(value.toString());
            }
        }
        return memberId;
    }

    /**
     * 构建抵销明细：可抵销金额为计划数据换算后的金额，余额为可抵销金额减抵销金额
     *
     * @param queryResult  计划数据
     * @param subjectId    科目
     * @param offsetAmt    抵销金额
     * @param groupKey     抵销批次号
     * @param auxiliaryData 辅助数据
     * @param relationMap  可选维度id -> (可选维度序号, 赋值信息)，跨分组复用
     */
    protected InnerCancelDetail builderInnerCancelDetail(ReportDataQueryResult queryResult, Long subjectId, BigDecimal offsetAmt,
                                                         String groupKey, AuxiliaryDataInfo auxiliaryData,
                                                         Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap) {
        InnerCancelDetail detail = new InnerCancelDetail();
        // Org, company and settlement type come from the row's dimension values and are null when
        // the row lacks that dimension.
        detail.setOrgId(getAppointDimVal(DimensionType.ORG, queryResult));
        detail.setSubjectId(subjectId);
        detail.setCompanyId(getAppointDimVal(DimensionType.COMPANY, queryResult));
        detail.setSettleTypeId(getAppointDimVal(DimensionType.SETTLEMENT_TYPE, queryResult));
        detail.setReportId(queryResult.getReportId());
        detail.setReportDataId(queryResult.getId());
        // Example: a converted available amount of 100 and an offset of 30 give a balance of 70; a
        // null offset counts as 0 and leaves the balance at 100.
        BigDecimal avCancelAmt = transferAmt().apply(queryResult.getAmountUnit(), queryResult.getOriginalPlanAmt());
        BigDecimal cancelAmt = Objects.isNull(offsetAmt) ? BigDecimal.ZERO : offsetAmt;
        detail.setAvCancelAmt(avCancelAmt);
        detail.setCancelAmt(cancelAmt);
        detail.setBalanceAmt(avCancelAmt.subtract(cancelAmt));
        detail.setOffsetBatchNumber(groupKey);
        detail.setCorrespondenceOrgName(getDetailDimVal(DetailDimType.COUNTERPARTY_NAME, queryResult));
        // Optional dimension setters run last, through reflection, on top of the fields set above.
        fillOptionalDim(detail, queryResult, auxiliaryData, relationMap);
        return detail;
    }

    /**
     * 按可选维度关系为明细的其他维度赋值
     */
    private void fillOptionalDim(InnerCancelDetail detail, ReportDataQueryResult queryResult, AuxiliaryDataInfo auxiliaryData,
                                 Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap) {
        List<DimMember> optionalDimMembers = auxiliaryData.getOptionalDimMembers();
        if (EmptyUtil.isEmpty(optionalDimMembers)) {
            return;
        }
        // Each optional member's dimension is put into relationMap with its slot and setter name
        // only when first seen, so a slot chosen for an earlier group is kept for later groups.
        for (int i = 0; i < optionalDimMembers.size(); i++) {
            DimMember member = optionalDimMembers.get(i);
            int slot = getOptionalDimSlot(member, i);
            relationMap.computeIfAbsent(member.getDimensionId(),
                    k -> Pair.of(slot, new OptionalDimSetValInfo(OPTIONAL_DIM_SET_METHODS[slot])));
        }
        // This is called on the shared map before the row is scanned. The loop below then records
        // the index and sets the update flag for each mapped dimension found in this row's
        // dimList.
        OptionalDimSetValInfo.clearUpdateMark(relationMap);
        List<TemplateDim> dimList = queryResult.getDimList();
        for (int i = 0; i < dimList.size(); i++) {
            Pair<Integer, OptionalDimSetValInfo> pair = relationMap.get(dimList.get(i).getDimensionId());
            if (Objects.nonNull(pair)) {
                pair.getValue().setIndex(i);
                pair.getValue().setUpdate(Boolean.TRUE);
            }
        }
        // Only entries flagged for this row are written. An empty value at the recorded index
        // leaves that setter uncalled, and other values are parsed from their text as a Long.
        for (Pair<Integer, OptionalDimSetValInfo> pair : relationMap.values()) {
            OptionalDimSetValInfo setValInfo = pair.getValue();
            if (!Boolean.TRUE.equals(setValInfo.getUpdate())) {
                continue;
            }
            Object value = queryResult.getDimValList().get(setValInfo.getIndex());
            if (EmptyUtil.isEmpty(value)) {
                continue;
            }
            try {
                // Each setter is looked up by name with a single Long parameter; a missing method
                // or a failing call is rethrown as KDBizException with the cause's message.
                Method method = InnerCancelDetail.class.getMethod(setValInfo.getMethodName(), Long.class);
                method.invoke(detail, Long.valueOf(value.toString()));
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Returns the text of the first matching detail dimension value, or null for a null value or
     * no match; unlike getAppointDimVal it stops at the first hit.
     */
    private String getDetailDimVal(DetailDimType detailDimType, ReportDataQueryResult queryResult) {
        List<TemplateDim> dimList = queryResult.getDimList();
        if (EmptyUtil.isEmpty(dimList)) {
            return null;
        }
        for (int i = 0; i < dimList.size() && i < queryResult.getDimValList().size(); i++) {
            if (dimList.get(i).getDetailDimType() == detailDimType) {
                Object value = queryResult.getDimValList().get(i);
                return Objects.isNull(value) ? null : value.toString();
            }
        }
        return null;
    }

    /**
     * 构建分组的抵销合计：抵销金额合计、差额合计、差异方向及明细条数
     */
    protected InnerCancleTotal buildInnerCancleTotal(InternalOffsetGroupData groupData, InternalOffsetDetailModel detailModel,
                                                     DiffProcessModeType diffProcessModeType) {
        InnerCancleTotal total = new InnerCancleTotal();
        total.setOffsetBatchNumber(groupData.getGroupKey());
        // Without a detail model the total has 0 details, zero sums and no diff direction.
        // Otherwise the model computes both sums for the given diff process mode.
        List<InnerCancelDetail> allCancleDetails = Objects.isNull(detailModel) ? Collections.emptyList() : detailModel.getAllCancleDetails();
        total.setOffsetNumber(allCancleDetails.size());
        if (Objects.isNull(detailModel)) {
            total.setSumCancelAmount(BigDecimal.ZERO);
            total.setSumDiffAmount(BigDecimal.ZERO);
            return total;
        }
        total.setSumCancelAmount(detailModel.getSumCancelAmt(diffProcessModeType));
        total.setSumDiffAmount(detailModel.getSumDiffAmt(diffProcessModeType));
        total.setDiffDirection(detailModel.getDiffDirection());
        return total;
    }
}

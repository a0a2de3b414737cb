/*
 * Builds an InnerCancelRecord domain object from a loaded data entity by copying its header
 * fields, its multi-select base-data fields as id lists, the per-batch rows of totalentry and the
 * detail rows of entryentity. Required references on the header are unwrapped straight to their
 * Long primary key. Optional references go through convertField, which gives null when unset, and
 * multi-select fields go through convertMultiBD, which gives an empty list for an empty
 * collection. The summary type is fixed to the report-plan value instead of being read from the
 * entity, and InnerCancelRecordDynamicConverter writes the same field keys in the opposite
 * direction.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancleTotal;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.common.enums.DiffDirectionEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 内部抵消运算方案并具体结果转换
 */
public class InnerCancelRecordConverter implements Converter<InnerCancelRecord> {

    /**
     * Fills the header first, then the totals, then the details; each child list setter is called
     * only when its collection has rows, so an entity without rows leaves that setter uncalled.
     */
    @Override
    public InnerCancelRecord convert(DynamicObject dy) {
        InnerCancelRecord record  = new InnerCancelRecord();
        // The referenced objects from here down to sumplanrecordid are dereferenced without a null
        // check, so each of these references must be filled in on the entity.
        record.setId((Long) dy.getPkValue());
        record.setCancelRuleId( (Long)dy.getDynamicObject("cancelruleid").getPkValue());
        record.setSystemId((Long) dy.getDynamicObject("systemid").getPkValue());
        record.setSumPlanSumType(SumPlanSumType.REPORTPLAN);
        record.setOrgReportTypeId((Long) dy.getDynamicObject("orgreporttype").getPkValue());
        record.setOrgId((Long)dy.getDynamicObject("orgid").getPkValue());
        record.setOrgReportPeriod((Long) dy.getDynamicObject("orgreportperiod").getPkValue());
        record.setCancelPeriod((Long) dy.getDynamicObject("cancelperiod").getPkValue());
        record.setSumPlanRecordId((Long) dy.getDynamicObject("sumplanrecordid").getPkValue());
        // cancelruleentryid is a plain long field rather than a base-data reference, so it is read
        // with getLong and not through getDynamicObject.
        record.setCancelRuleEntryId(dy.getLong("cancelruleentryid"));
        record.setCancelRuleEntryName(dy.getString("cancelruleentryname"));
        record.setCurrencyMap(dy.getString("currencymap"));
        // exratetable, creator and modifier are also dereferenced directly and must therefore be
        // present.
        record.setExchangeRateTableId((Long) dy.getDynamicObject("exratetable").getPkValue());
        record.setRateDate(dy.getDate("exratedate"));
        // The stored unit code is resolved to its AmountUnit constant through getByNumber.
        record.setAmountUnit(AmountUnit.getByNumber(dy.getString("amountunit")));
        record.setRemark(dy.getString("remark"));
        record.setCreator((Long) dy.getDynamicObject("creator").getPkValue());
        record.setModifier((Long) dy.getDynamicObject("modifier").getPkValue());
        record.setCreateTime(dy.getDate("createtime"));
        record.setModifyTime(dy.getDate("modifytime"));
        // Outflow and inflow subjects are multi-select fields; each becomes the list of selected
        // ids in row order.
        record.setOutflowSubject(convertMultiBD(dy.getDynamicObjectCollection("outflowsubject")));
        record.setInflowSubject(convertMultiBD(dy.getDynamicObjectCollection("inflowsubject")));
        record.setCancelRuleName(dy.getString("cancelrulename"));
        // currencyid and currency may be empty references; convertField turns an empty one into
        // null instead of failing.
        record.setCurrencyId(convertField(dy,"currencyid"));
        record.setCurrency(convertField(dy,"currency"));
        // The stored mode code is mapped to its DiffProcessModeType constant by the shared
        // ITypeEnum lookup.
        record.setDiffProcessModeType(ITypeEnum.getByNumber(dy.getString("diffprocessmodetype"), DiffProcessModeType.class));
        record.setBillNo(dy.getString("billno"));
        record.setBillStatus(dy.getString("billstatus"));
        // The three optional dimension fields are reduced to id lists the same way as the
        // subjects.
        record.setOtherOptionalDimList(convertMultiBD(dy.getDynamicObjectCollection("applyoptionaldim")));
        record.setOtherOptionalDim1List(convertMultiBD(dy.getDynamicObjectCollection("applyoptionaldim1")));
        record.setOtherOptionalDim2List(convertMultiBD(dy.getDynamicObjectCollection("applyoptionaldim2")));

        // Each totalentry row summarises one offset batch: the batch number, how many detail rows
        // it covers, the summed offset amount, the difference direction and the summed difference.
        DynamicObjectCollection dynamicObjectCollectionTotal = dy.getDynamicObjectCollection("totalentry");
        if (CollectionUtils.isNotEmpty(dynamicObjectCollectionTotal)) {
            List<InnerCancleTotal> innerCancleTotals = new ArrayList<>(dynamicObjectCollectionTotal.size());
            for (DynamicObject dynamicObject: dynamicObjectCollectionTotal) {
                InnerCancleTotal innerCancleTotal = new InnerCancleTotal();
                innerCancleTotal.setOffsetBatchNumber(dynamicObject.getString("entry_offset_batch_number"));
                innerCancleTotal.setOffsetNumber(dynamicObject.getInt("entry_offset_detail_num"));
                innerCancleTotal.setSumCancelAmount(dynamicObject.getBigDecimal("entry_offset_amt_sum"));
                // A null direction string gives a null direction without calling
                // DiffDirectionEnum.getDirection.
                DiffDirectionEnum direction=Optional.ofNullable(dynamicObject.getString("entry_diff_direction")).map(o->DiffDirectionEnum.getDirection(o)).orElseGet(()->null);
                innerCancleTotal.setDiffDirection(direction);
                innerCancleTotal.setSumDiffAmount(dynamicObject.getBigDecimal("entry_diff_amt_sum"));
                innerCancleTotals.add(innerCancleTotal);
            }
            record.setInnerCancleTotals(innerCancleTotals);
        }

        // 处理明细
        DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
        // Each entryentity row becomes one InnerCancelDetail; the organisation and subject
        // references are required, while company, settle type and other dimension are optional and
        // may end up null.
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            List<InnerCancelDetail> cancelDetailList = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject: dynamicObjectCollection) {
                InnerCancelDetail detail = new InnerCancelDetail();
                detail.setOrgId((Long) dynamicObject.getDynamicObject("cancelorgid").getPkValue());
                detail.setSubjectId((Long)dynamicObject.getDynamicObject("subjectid").getPkValue());
                detail.setCompanyId(convertField(dynamicObject,"entrycompanyid"));
                detail.setSettleTypeId(convertField(dynamicObject,"entrysettletypeid"));
                detail.setOtherDimId(convertField(dynamicObject,"entryotherdimid"));
                // reportid and reportdataid are plain values read with get and cast to Long, not
                // references.
                detail.setReportId((Long) dynamicObject.get("reportid"));
                detail.setReportDataId((Long) dynamicObject.get("reportdataid"));
                detail.setCancelAmt(dynamicObject.getBigDecimal("cancelamt"));
                detail.setReportNumber(dynamicObject.getString("reportnumber"));
                detail.setBalanceAmt(dynamicObject.getBigDecimal("balanceamt"));
                detail.setAvCancelAmt(dynamicObject.getBigDecimal("avcancelamt"));
                detail.setOffsetBatchNumber(dynamicObject.getString("offsetbatchnumber"));
                // An unset own-side organisation becomes 0L rather than null; a set one is parsed
                // from the string form of its key, so a key of 1001 becomes the Long 1001.
                Long oursideOrgId = Optional.ofNullable(dynamicObject.getDynamicObject("oursideorg")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> 0L);
                detail.setOurSideOrg(oursideOrgId);
                // correspondenceorgname is multilingual text; the value comes from getLocaleValue,
                // or null when the field has no text.
                String correspondenceOrgName = Objects.nonNull(dynamicObject.getLocaleString("correspondenceorgname")) ? dynamicObject.getLocaleString("correspondenceorgname").getLocaleValue() : null;
                detail.setCorrespondenceOrgName(correspondenceOrgName);
                cancelDetailList.add(detail);
            }
            record.setCancelDetailList(cancelDetailList);
        }

        return record;
    }

    /**
     * 获取抵消主体和抵消往来的动态对象集合内的基础数据id
     */
    private List<Long> convertMultiBD(DynamicObjectCollection dynamicObjectCollection) {
        // A null or empty collection gives an immutable empty list, so callers must not add to the
        // result.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }
        // Each row of a multi-select field holds the chosen base data under fbasedataid; ids keep
        // row order and duplicates are kept.
        return dynamicObjectCollection.stream()
                .map(item -> item.getDynamicObject("fbasedataid"))
                .map(item -> (Long) item.getPkValue())
                .collect(Collectors.toList());
    }

    /**
     * 获取动态对象内的属性, 为空时返回null
     */
    private Long convertField(DynamicObject dynamicObject,String prop){
        // Returns null for an unset reference, otherwise the referenced object's key cast to Long.
        DynamicObject dO = dynamicObject.getDynamicObject(prop);
        if (dO == null){
            return null;
        }
        return (Long) dO.getPkValue();
    }

}

/*
 * Holds one report type's settings within a template: its id, a referenced report type, a period
 * count, reference positions, auxiliary fields and a consult seat type. Several getters turn
 * missing values into defaults so callers can skip null checks. The list getters return an
 * immutable empty list in place of an unset list, and isRollContainsDetail turns a null Boolean
 * into false. Setters store values as given.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

public class TemplateReportType implements Serializable {

    private Long reportTypeId;

    /**
     * Boxed Boolean so that "not set" can be told apart, but it is read only through
     * isRollContainsDetail, which maps null to false.
     */
    private Boolean rollContainsDetail;

    private Long referenceReportTypeId;

    /**
     * Primitive int, so it reads 0 until set.
     */
    private int periodNum;

    /**
     * Deprecated, and unlike the other lists its getter returns null when unset.
     */
    @Deprecated
    private List<TemplateReferencePosType> referencePosTypeS;

    private List<Long> referencePosIds;

    private List<MetricMember> referencePosList;

    private List<Long> auxiliaryFieldIds;

    private List<AuxiliaryField> auxiliaryFieldList;

    private TemplateConsultSeatType consultSeatType;

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReferenceReportTypeId() {
        return referenceReportTypeId;
    }

    public void setReferenceReportTypeId(Long referenceReportTypeId) {
        this.referenceReportTypeId = referenceReportTypeId;
    }

    public int getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(int periodNum) {
        this.periodNum = periodNum;
    }

    public List<TemplateReferencePosType> getReferencePosTypeS() {
        return referencePosTypeS;
    }

    public void setReferencePosTypeS(List<TemplateReferencePosType> referencePosTypeS) {
        this.referencePosTypeS = referencePosTypeS;
    }

    /**
     * When EmptyUtil reports the list empty, Collections.emptyList is returned instead. That list
     * is immutable, so callers must not try to add to the result; otherwise the stored list itself
     * is returned.
     */
    public List<Long> getReferencePosIds() {
        if(EmptyUtil.isEmpty(referencePosIds)){
            return Collections.emptyList();
        }
        return referencePosIds;
    }

    public void setReferencePosIds(List<Long> referencePosIds) {
        this.referencePosIds = referencePosIds;
    }

    /**
     * Same fallback as getReferencePosIds: an empty or unset value comes back as an immutable
     * empty list.
     */
    public List<Long> getAuxiliaryFieldIds() {
        if(EmptyUtil.isEmpty(auxiliaryFieldIds)){
            return Collections.emptyList();
        }
        return auxiliaryFieldIds;
    }

    public void setAuxiliaryFieldIds(List<Long> auxiliaryFieldIds) {
        this.auxiliaryFieldIds = auxiliaryFieldIds;
    }

    public TemplateConsultSeatType getConsultSeatType() {
        return consultSeatType;
    }

    public void setConsultSeatType(TemplateConsultSeatType consultSeatType) {
        this.consultSeatType = consultSeatType;
    }

    /**
     * Checks only for null, so a stored empty list is returned as is, while null becomes an
     * immutable empty list.
     */
    public List<MetricMember> getReferencePosList() {
        if(referencePosList == null){
            return Collections.emptyList();
        }
        return referencePosList;
    }

    public void setReferencePosList(List<MetricMember> referencePosList) {
        this.referencePosList = referencePosList;
    }

    /**
     * Same EmptyUtil fallback as getReferencePosIds, giving an immutable empty list for an unset
     * or empty value.
     */
    public List<AuxiliaryField> getAuxiliaryFieldList() {
        if(EmptyUtil.isEmpty(auxiliaryFieldList)){
            return Collections.emptyList();
        }
        return auxiliaryFieldList;
    }

    public void setAuxiliaryFieldList(List<AuxiliaryField> auxiliaryFieldList) {
        this.auxiliaryFieldList = auxiliaryFieldList;
    }

    /**
     * Returns false when the field was never set or was set to null, so it never throws on
     * unboxing.
     */
    public boolean isRollContainsDetail() {
        return Optional.ofNullable(rollContainsDetail).orElse(Boolean.FALSE);
    }

    public void setRollContainsDetail(Boolean rollContainsDetail) {
        this.rollContainsDetail = rollContainsDetail;
    }
}

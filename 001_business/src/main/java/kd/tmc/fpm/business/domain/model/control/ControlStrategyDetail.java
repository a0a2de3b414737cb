/*
 * Describes one row of a control strategy: a subject with its parent, level, flow type, control
 * intensity and control coefficient, plus optional detail-control dimensions. Rows form a tree
 * through parentId, and allParentIdS can carry the IDs of every ancestor. DetailControlBasis pairs
 * a dimension type with a dimension ID and defines value equality over both, so duplicate bases
 * collapse in sets. ControlStrategyDetailControlInfo splits these bases by whether their type is a
 * detail dimension and records their IDs against the row's subject ID. Otherwise the class is a
 * plain serializable holder with no checks on its values.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;

/**
 * 管控策略明细
 */
public class ControlStrategyDetail implements Serializable {

    private Long id;
    /**
     * 父节点Id
     */
    private Long parentId;
    // 核算项ID
    private Long subjectId;
    // 核算项编码
    private String subjectNumber;
    // 核算项名称
    private String subjectName;
    // 级次
    private Integer subjectLevel;

    /**
     * Flow type of the subject, held as an enum constant and printed by toString.
     */
    private SubjectFlowType subjectFlow;
    //  控制力度
    private ControlIntensityType controlIntensity;
    // 管控系数
    private BigDecimal controlCoefficient;
    // 明细管控
    private Boolean detailControl;
    // 明细管控维度
    private List<DetailControlBasis> detailControlBasisList;
    // 所有父节点ID
    private List<Long> allParentIdS;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectNumber() {
        return subjectNumber;
    }

    public void setSubjectNumber(String subjectNumber) {
        this.subjectNumber = subjectNumber;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public Integer getSubjectLevel() {
        return subjectLevel;
    }

    public void setSubjectLevel(Integer subjectLevel) {
        this.subjectLevel = subjectLevel;
    }

    public SubjectFlowType getSubjectFlow() {
        return subjectFlow;
    }

    public void setSubjectFlow(SubjectFlowType subjectFlow) {
        this.subjectFlow = subjectFlow;
    }

    public ControlIntensityType getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(ControlIntensityType controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    /**
     * Stored exactly as given; nothing here checks its range or whether it is null.
     */
    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    /**
     * Boxed Boolean, so it may be null as well as true or false, and callers that test it need to
     * handle null.
     */
    public Boolean getDetailControl() {
        return detailControl;
    }

    public void setDetailControl(Boolean detailControl) {
        this.detailControl = detailControl;
    }

    /**
     * ControlStrategyDetailControlInfo skips a row whose list is empty and otherwise splits the
     * list by DimensionType.isDetailDim.
     */
    public List<DetailControlBasis> getDetailControlBasisList() {
        return detailControlBasisList;
    }

    public void setDetailControlBasisList(List<DetailControlBasis> detailControlBasisList) {
        this.detailControlBasisList = detailControlBasisList;
    }

    @Override
    public String toString() {
        // allParentIdS is not included in the printed text.
        return "ControlStrategyDetail{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", subjectId=" + subjectId +
                ", subjectNumber='" + subjectNumber + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", subjectLevel=" + subjectLevel +
                ", subjectFlow=" + subjectFlow +
                ", controlIntensity=" + controlIntensity +
                ", controlCoefficient=" + controlCoefficient +
                ", detailControl=" + detailControl +
                ", detailControlBasisList=" + detailControlBasisList +
                '}';
    }

    /**
     * Value object for one detail-control dimension. equals and hashCode both use the type and the
     * ID, so it works as a set member or map key as long as neither field is changed after
     * insertion.
     */
    public static class DetailControlBasis implements Serializable {
        /**
         * 控制维度类型
         */
        private DimensionType dimensionType;

        /**
         * 控制维度内容ID
         */
        private Long dimensionId;

        /**
         * The only constructor, and it takes both values; there is no no-argument constructor.
         */
        public DetailControlBasis(DimensionType dimensionType, Long dimensionId) {
            this.dimensionType = dimensionType;
            this.dimensionId = dimensionId;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public void setDimensionType(DimensionType dimensionType) {
            this.dimensionType = dimensionType;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        @Override
        public String toString() {
            return "DetailControlBasis{" +
                    "dimensionType=" + dimensionType +
                    ", dimensionId=" + dimensionId +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DetailControlBasis that = (DetailControlBasis) o;
            // The enum type is compared by identity, which is exact for enum constants, and the ID
            // is compared with Objects.equals, so two null IDs count as equal.
            return dimensionType == that.dimensionType && Objects.equals(dimensionId, that.dimensionId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionType, dimensionId);
        }

    }

    /**
     * Ancestor ID list, held as given; toString does not print it.
     */
    public List<Long> getAllParentIdS() {
        return allParentIdS;
    }

    public void setAllParentIdS(List<Long> allParentIdS) {
        this.allParentIdS = allParentIdS;
    }
}

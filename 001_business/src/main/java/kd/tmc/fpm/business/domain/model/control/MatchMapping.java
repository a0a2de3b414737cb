/*
 * Describes one rule for matching a control entry to a business bill: the dimension id it targets,
 * the bill property and optional assisting-accounting property that supply the value, how the
 * value is compared, how dimension members map, whether empty values are skipped, and what kind of
 * property is read. It is a plain serializable bean with no logic of its own.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

/**
 * 管控分录和资算单据匹配项
 *
 */
public class MatchMapping implements Serializable {

    /**
     * 匹配维度id
     */
    private Long dimId;
    /**
     * 业务单据属性
     */
    private String bizProp;
    /*匹配方式*/
    private ControlMatchType matchType;
    /**
     * 辅助核算属性
     */
    private String assistBizProp;
    /**
     * 指标维度成员映射
     */
    private DimMemberMapping dimMapping;
    /**
     * 跳过空值字段
     */
    private boolean skipNullVal;

    /**
     * 匹配属性类型
     */
    private MatchPropType matchPropType;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public String getAssistBizProp() {
        return assistBizProp;
    }

    public void setAssistBizProp(String assistBizProp) {
        this.assistBizProp = assistBizProp;
    }

    public DimMemberMapping getDimMapping() {
        return dimMapping;
    }

    /**
     * Because the class is Serializable, the DimMemberMapping stored here must itself be
     * serializable for Java serialization of a MatchMapping to succeed.
     */
    public void setDimMapping(DimMemberMapping dimMapping) {
        this.dimMapping = dimMapping;
    }

    /**
     * As a primitive boolean this is false until setSkipNullVal(true) is called, so the skipping
     * behaviour is off by default.
     */
    public boolean isSkipNullVal() {
        return skipNullVal;
    }

    public void setSkipNullVal(boolean skipNullVal) {
        this.skipNullVal = skipNullVal;
    }

    public ControlMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(ControlMatchType matchType) {
        this.matchType = matchType;
    }

    public MatchPropType getMatchPropType() {
        return matchPropType;
    }

    public void setMatchPropType(MatchPropType matchPropType) {
        this.matchPropType = matchPropType;
    }
}

/*
 * Describes how one target bill field gets its value in a gather scheme: the value type, the
 * source field or expression behind it, and flags for core update, uniqueness, required input and
 * truncation. IntelligentGatherScheme holds a list of these and builds its uniqueness map from the
 * relations whose judge-unique flag is set, keyed by targetFieldTag. Object fields start null and
 * the boolean flags start false, and the class only stores what callers set.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.GetValueTypeEnum;

/**
 * @Description 采集方案字段映射关系：目标单字段与取值方式
 */
public class FieldMapRelation implements Serializable {

    /**
     * 目标字段名称
     */
    private String targetFieldName;

    /**
     * 目标字段标识
     */
    private String targetFieldTag;

    /**
     * 源单字段标识（取值类型为源单字段时使用）
     */
    private String sourceFieldTag;

    /**
     * 取值类型
     */
    private GetValueTypeEnum getValueType;

    /**
     * 取值公式描述
     */
    private String getValExpressDesc;

    /**
     * 取值公式（固定值或序列化的计算公式）
     */
    private String getValExpress;

    /**
     * 是否核心字段（更新时同步）
     */
    private boolean coreProp;

    /**
     * 是否作为判断唯一的字段
     */
    private boolean judgeUniqe;

    /**
     * 是否必录
     */
    private boolean mustInput;

    /**
     * 超长是否截取
     */
    private boolean overLenIntercept;

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        this.targetFieldName = targetFieldName;
    }

    /**
     * targetFieldTag is the key in IntelligentGatherScheme.getJudgeUniqeFieldMap, so two unique
     * relations that share a tag collapse into one entry there.
     */
    public String getTargetFieldTag() {
        return targetFieldTag;
    }

    public void setTargetFieldTag(String targetFieldTag) {
        this.targetFieldTag = targetFieldTag;
    }

    public String getSourceFieldTag() {
        return sourceFieldTag;
    }

    public void setSourceFieldTag(String sourceFieldTag) {
        this.sourceFieldTag = sourceFieldTag;
    }

    public GetValueTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(GetValueTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    public String getGetValExpressDesc() {
        return getValExpressDesc;
    }

    public void setGetValExpressDesc(String getValExpressDesc) {
        this.getValExpressDesc = getValExpressDesc;
    }

    public String getGetValExpress() {
        return getValExpress;
    }

    public void setGetValExpress(String getValExpress) {
        this.getValExpress = getValExpress;
    }

    public boolean isCoreProp() {
        return coreProp;
    }

    public void setCoreProp(boolean coreProp) {
        this.coreProp = coreProp;
    }

    /**
     * Only relations that return true here enter the uniqueness map of the scheme.
     */
    public boolean isJudgeUniqe() {
        return judgeUniqe;
    }

    public void setJudgeUniqe(boolean judgeUniqe) {
        this.judgeUniqe = judgeUniqe;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isOverLenIntercept() {
        return overLenIntercept;
    }

    public void setOverLenIntercept(boolean overLenIntercept) {
        this.overLenIntercept = overLenIntercept;
    }
}

/*
 * Holds one dimension's resolved value for a bill, its raw source text and whether resolution
 * succeeded. MatchInfo.getInstance creates matched values from mapping callbacks and unmatched
 * ones, with an empty match value, from failure listeners.
 */
package kd.tmc.fpm.business.domain.model.match;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 一个维度类型对应的匹配值
 */
public class MatchValue {

    /**
     * 匹配值对应的维度
     */
    private Dimension dimension;
    /**
     * 当匹配值为空的时候是否跳过赋值
     */
    private boolean skipIfEmpty;

    /**
     * 匹配值
     */
    private Object matchValue;

    /**
     * 原始值
     */
    private String originalValue;

    /**
     * 是否匹配成功
     */
    private boolean matched;

    /**
     * The shorter constructors default the original value to an empty string and skipIfEmpty to
     * false.
     */
    public MatchValue(Dimension dimension, Object matchValue) {
        this(dimension, matchValue, "");
    }

    public MatchValue(Dimension dimension, Object matchValue, String originalValue) {
        this(dimension, matchValue, originalValue, false);
    }

    public MatchValue(Dimension dimension, Object matchValue, boolean skipIfEmpty) {
        this(dimension, matchValue, "", skipIfEmpty);
    }


    /**
     * Every instance starts as matched; callers mark a failure with setMatched(false) after
     * construction.
     */
    public MatchValue(Dimension dimension, Object matchValue, String originalValue, boolean skipIfEmpty) {
        this.dimension = dimension;
        this.matchValue = matchValue;
        this.skipIfEmpty = skipIfEmpty;
        this.matched = true;
        this.originalValue = originalValue;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Object getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(Object matchValue) {
        this.matchValue = matchValue;
    }

    public boolean isSkipIfEmpty() {
        return skipIfEmpty;
    }

    public void setSkipIfEmpty(boolean skipIfEmpty) {
        this.skipIfEmpty = skipIfEmpty;
    }

    public boolean isNotSkipIfEmpty(){ return !skipIfEmpty; }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }
}

/*
 * Pairs one bill property key, which may carry an entry prefix, with the value read for it. The
 * value is an untyped Object, and with no equals or hashCode of its own, two instances are equal
 * only when they are the same object.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * 业务单据属性：业务取数规则映射的单据字段及其取值
 */
public class BizProps implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务单据属性标识（可带分录前缀，如 entryentity.amount）
     */
    private String bizProp;

    /**
     * 业务单据属性值
     */
    private Object value;

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "BizProps{" +
                "bizProp='" + bizProp + '\'' +
                ", value=" + value +
                '}';
    }
}

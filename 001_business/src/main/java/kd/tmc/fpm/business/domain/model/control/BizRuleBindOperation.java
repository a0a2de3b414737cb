/*
 * Serializable holder for one operation bound to a rule entry: an entry id, a sequence number and
 * an operation key, all null until set.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class BizRuleBindOperation implements Serializable {

    /**
     * A fixed serial version keeps previously serialized instances readable while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 6632085196717256706L;

    private Long entryId = null;

    private Integer seq = null;

    private String opKey = null;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

}

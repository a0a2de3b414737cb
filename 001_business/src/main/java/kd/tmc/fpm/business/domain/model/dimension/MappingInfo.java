/*
 * Serializable holder of three ids: a main id, an assist id and a member id. All three start as
 * null, and plain getters and setters store them with no checks.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

public class MappingInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long mainId;

    private Long assistId;

    private Long memberId;

    public Long getMainId() {
        return this.mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getAssistId() {
        return this.assistId;
    }

    public void setAssistId(Long assistId) {
        this.assistId = assistId;
    }

    public Long getMemberId() {
        return this.memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}

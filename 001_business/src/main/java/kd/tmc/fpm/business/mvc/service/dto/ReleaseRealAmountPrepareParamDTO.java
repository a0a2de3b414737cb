/*
 * Holds the input for preparing a real-amount release: a list of bill ids, an entity type name and
 * an operation name, stored and returned unchanged.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

public class ReleaseRealAmountPrepareParamDTO implements Serializable {

    private List<Long> billIdList;
    private String entityType;
    /**
     * Called opBizName here but bizOpName in ReleasePreOccupyPrepareParamDTO.
     */
    private String opBizName;

    public List<Long> getBillIdList() {
        return billIdList;
    }

    public void setBillIdList(List<Long> billIdList) {
        this.billIdList = billIdList;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getOpBizName() {
        return opBizName;
    }

    public void setOpBizName(String opBizName) {
        this.opBizName = opBizName;
    }
}

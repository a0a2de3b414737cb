/*
 * Serializable value that holds the id, name and number of one organization a gather scheme
 * applies to; IntelligentGatherScheme keeps a list of these, and every field is null until it is
 * set.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * @Description 采集方案适用组织
 */
public class ApplyOrg implements Serializable {

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 组织名称
     */
    private String name;

    /**
     * 组织编码
     */
    private String number;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

/*
 * Serializable definition of a gather scheme: which source bill or entry feeds which target bill,
 * under what condition, in batches of batchSize, with its field mappings and the organizations it
 * applies to. getJudgeUniqeFieldMap derives from the field mappings the subset that is marked as
 * uniqueness keys. The lists start empty but can be replaced with null through their setters.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 智能采集方案
 */
public class IntelligentGatherScheme implements Serializable {

    /**
     * 方案id
     */
    private Long id;

    /**
     * 方案名称
     */
    private String name;

    /**
     * 方案编码
     */
    private String number;

    /**
     * 目标单据
     */
    private String targetBill;

    /**
     * 源单据
     */
    private String sourceBill;

    /**
     * 关联实体（源单或源单单据体）
     */
    private String linkEntity;

    /**
     * 适用条件描述
     */
    private String applyCondiDesc;

    /**
     * 适用条件（序列化的CRCondition）
     */
    private String applyCondi;

    /**
     * 备注
     */
    private String remark;

    /**
     * 批量采集大小
     */
    private int batchSize = 800;

    /**
     * 字段映射关系
     */
    private List<FieldMapRelation> fieldMapRelats = new ArrayList<>(16);

    /**
     * 适用组织，为空时全部组织适用
     */
    private List<ApplyOrg> applyOrgs = new ArrayList<>(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getLinkEntity() {
        return linkEntity;
    }

    public void setLinkEntity(String linkEntity) {
        this.linkEntity = linkEntity;
    }

    public String getApplyCondiDesc() {
        return applyCondiDesc;
    }

    public void setApplyCondiDesc(String applyCondiDesc) {
        this.applyCondiDesc = applyCondiDesc;
    }

    public String getApplyCondi() {
        return applyCondi;
    }

    public void setApplyCondi(String applyCondi) {
        this.applyCondi = applyCondi;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * batchSize starts at 800 and is stored as given, since the setter accepts zero or negative
     * values unchanged.
     */
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * The getters return the live lists, and the setters may replace them with null, which
     * getJudgeUniqeFieldMap tolerates.
     */
    public List<FieldMapRelation> getFieldMapRelats() {
        return fieldMapRelats;
    }

    public void setFieldMapRelats(List<FieldMapRelation> fieldMapRelats) {
        this.fieldMapRelats = fieldMapRelats;
    }

    public List<ApplyOrg> getApplyOrgs() {
        return applyOrgs;
    }

    public void setApplyOrgs(List<ApplyOrg> applyOrgs) {
        this.applyOrgs = applyOrgs;
    }

    /**
     * 判断唯一的字段映射：目标字段标识 -> 字段映射关系，按映射顺序
     */
    public Map<String, FieldMapRelation> getJudgeUniqeFieldMap() {
        // A LinkedHashMap keeps the mapping order; if relations A and then B both carry the tag
        // "amt", B replaces A as the value but "amt" keeps A's position.
        Map<String, FieldMapRelation> judgeUniqeFieldMap = new LinkedHashMap<>(8);
        // A null list yields a new empty map rather than null.
        if (fieldMapRelats == null) {
            return judgeUniqeFieldMap;
        }
        for (FieldMapRelation relation : fieldMapRelats) {
            // Null entries and relations that are not flagged as unique are skipped.
            if (relation != null && relation.isJudgeUniqe()) {
                judgeUniqeFieldMap.put(relation.getTargetFieldTag(), relation);
            }
        }
        return judgeUniqeFieldMap;
    }
}

/*
 * Serializable holder for one mapping from a main business entity, optionally together with an
 * assist entity, to members of one dimension, with its mapping entries. It carries data only.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.List;

/**
 * 维度成员映射：业务基础资料（可带辅助基础资料）到维度成员的映射关系
 */
public class DimMemberMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * 所属维度
     */
    private Long dimId;

    /**
     * 主业务基础资料的实体编码
     */
    private String mainEntityType;

    /**
     * 是否使用辅助基础资料
     */
    private boolean assistEntity;

    /**
     * 辅助业务基础资料的实体编码
     */
    private String assistEntityType;

    /**
     * 映射明细
     */
    private List<MappingInfo> mappings;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(String mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public boolean isAssistEntity() {
        return assistEntity;
    }

    /**
     * The flag and assistEntityType are independent fields; this class does not tie one to the
     * other.
     */
    public void setAssistEntity(boolean assistEntity) {
        this.assistEntity = assistEntity;
    }

    public String getAssistEntityType() {
        return assistEntityType;
    }

    public void setAssistEntityType(String assistEntityType) {
        this.assistEntityType = assistEntityType;
    }

    public List<MappingInfo> getMappings() {
        return mappings;
    }

    public void setMappings(List<MappingInfo> mappings) {
        // Stores the list reference as given, without copying it.
        this.mappings = mappings;
    }
}

/*
 * Describes one dimension of a fund plan system: its type, input and visibility flags, and a tree
 * of members. The tree is stored as a top-level list, and each member supplies its own children.
 * Id lookups first flatten the tree through getAllDimMemberList and then search it. The typed
 * variants cast the hit to the DimMember subclass the caller names. copy produces a settings-only
 * twin with an empty member list.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id; // 行ID
    private String name; // 维度名称
    private String number; // 维度编码
    private Long systemId; // 所属资金计划体系ID
    private DimensionType dimType; // 维度类别 枚举
    private DetailDimType detailDimType; // 明细维度类型 枚举
    private MemberType memberType; // 级次类型 枚举
    private List<DimMember> memberList; // 成员列表
    private List<String> memberValList; // 成员值列表
    private boolean mustInput; // 是否必录
    private boolean visible; // 页面是否显示
    private String baseDataType; // 基础资料类型
    private String dimensionRel;// 辅助维度关系

    private String shrekKey; // 联动取数key

    public <T extends DimMember> T getDimMemberByDimId(Class<T> dimClz, Long dimId) {
        // Searches the flattened tree and returns the first match or null. dimId must be non-null
        // because equals is called on it. A found member that is not a dimClz throws
        // ClassCastException.
        return dimClz.cast(getAllDimMemberList().stream().filter(o -> dimId.equals(o.getId())).findFirst().orElse(null));
    }

    public List<Long> getDimMemberIds() {
        // Returns an empty list rather than null when there are no members.
        if (EmptyUtil.isEmpty(memberList)) {
            return new ArrayList<>(0);
        }
        // Only top-level members are covered; child members' ids are not included.
        return memberList.stream().map(DimMember::getId).collect(Collectors.toList());
    }

    public List<Long> getMemberSourceIds() {
        if (EmptyUtil.isEmpty(memberList)) {
            return new ArrayList<>(0);
        }
        // Like getDimMemberIds, this covers top-level members only and gives an empty list when
        // there are none.
        return memberList.stream().map(DimMember::getSourceId).collect(Collectors.toList());
    }

    /**
     * 将顶层成员列表转换为指定的成员类型
     *
     * @param dimClz 维度成员具体类型
     * @param <T>    维度成员类型
     * @return 成员列表
     */
    public <T extends DimMember> List<T> getMemberList(Class<T> dimClz) {
        // The cast runs on every top-level member, so the first member that is not a dimClz throws
        // ClassCastException.
        if (EmptyUtil.isEmpty(memberList)) {
            return new ArrayList<>(0);
        }
        return memberList.stream().map(dimClz::cast).collect(Collectors.toList());
    }


    /**
     * 获取所有成员对象（包含子成员）
     *
     * @return 成员列表
     */
    public List<DimMember> getAllDimMemberList() {
        List<DimMember> allDimMemberList = new ArrayList<>();
        if (EmptyUtil.isEmpty(memberList)) {
            return allDimMemberList;
        }

        // Each top-level member is followed by all of its descendants. Example: top members A and
        // B give A, then A's children, then B, then B's children.
        for (DimMember dimMember : memberList) {
            allDimMemberList.add(dimMember);
            allDimMemberList.addAll(dimMember.getAllChildMember());
        }
        return allDimMemberList;
    }

    /**
     * 根据成员ID获取成员对象
     *
     * @param memberId 主键
     * @return 成员对象
     */
    public DimMember getDimMemberById(Long memberId) {
        List<DimMember> allDimMemberList = getAllDimMemberList();
        if (EmptyUtil.isEmpty(allDimMemberList)) {
            return null;
        }

        // Null entries are skipped. compareTo needs both the member's id and memberId to be
        // non-null. The first match in flattened order wins.
        return allDimMemberList.stream()
                .filter(Objects::nonNull)
                .filter(member -> member.getId().compareTo(memberId) == 0)
                .findFirst().orElseGet(() -> null);
    }

    public <T extends DimMember> T getDimMemberById(Long memberId, Class<T> dimClz) {
        DimMember dimMemberById = getDimMemberById(memberId);
        // Checking for null before the cast makes a missing member return null instead of going
        // through dimClz.cast.
        if (Objects.isNull(dimMemberById)) {
            return null;
        }
        return dimClz.cast(dimMemberById);
    }

    public boolean isFixedDim() {
        // Only organization, currency, period and subject dimensions count as fixed; every other
        // type, including null, returns false.
        return DimensionType.ORG == dimType
                || DimensionType.CURRENCY == dimType
                || DimensionType.PERIOD == dimType
                || DimensionType.SUBJECTS == dimType;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return this.systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionType getDimType() {
        return this.dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return this.detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return this.memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getMemberList() {
        return this.memberList;
    }

    public void setMemberList(List<DimMember> memberList) {
        this.memberList = memberList;
    }

    public List<String> getMemberValList() {
        return this.memberValList;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    public boolean isMustInput() {
        return this.mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getBaseDataType() {
        return this.baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public String getShrekKey() {
        return this.shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public String getDimensionRel() {
        return this.dimensionRel;
    }

    public void setDimensionRel(String dimensionRel) {
        this.dimensionRel = dimensionRel;
    }

    public Dimension copy() {
        Dimension dimension = new Dimension();
        dimension.setId(id);
        dimension.setShrekKey(shrekKey);
        // The copy gets a new empty member list. memberValList and dimensionRel are not copied and
        // stay null.
        dimension.setMemberList(new ArrayList<>(2));
        dimension.setDimType(getDimType());
        dimension.setDetailDimType(detailDimType);
        dimension.setNumber(number);
        dimension.setMemberType(memberType);
        dimension.setMustInput(mustInput);
        dimension.setName(name);
        dimension.setSystemId(systemId);
        dimension.setVisible(visible);
        dimension.setBaseDataType(baseDataType);
        return dimension;
    }

    @Override
    public String toString() {
        // Enum fields print through getNumber, or as an empty string when null. Members, member
        // values and keys are left out.
        return "Dimension{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", systemId=" + systemId +
                ", dimType=" + (Objects.isNull(dimType) ? "" : dimType.getNumber()) +
                ", detailDimType=" + (Objects.isNull(detailDimType) ? "" : detailDimType.getNumber()) +
                ", mustInput=" + mustInput +
                ", visible=" + visible +
                '}';
    }

}

/*
 * Indexes a fund plan system's main dimensions and their members by shrek key and by id, so a
 * fixed key can be resolved to the matching dimension or member of the current system, and back
 * again. The private constructor fills four maps once through init(), and getInstance builds a
 * fresh instance on every call with no caching. Key lookups go from key to id, then from id to
 * object. Dimension lookups return the result of Dimension.copy, while member lookups return the
 * stored instance. Static helpers recognise four extra multidimensional keys that are not system
 * dimensions.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 *  体系下维度、维度成员的多维key与id的映射
 *  用于根据固定的key找到当前环境中对应的维度及维度成员
 */
public class RelationDimensionShrekDimMap {

    /**
     * 系统模型
     */
    private FundPlanSystem system;

    /**
     * 多维cube名称
     */
    private String cubName;
    /**
     *  维度的key 与 id的映射关系
     */
    private Map<String, Long> dimShrekKeyMap;

    /**
     *  维度的Id 与 Dimension的映射关系
     */
    private Map<Long, Dimension> dimensionMap;

    /**
     *  <维度id, <维度成员key, 维度成员id>>
     */
    private Map<Long, Map<String, Long>> dimMemberShrekKeyMap;

    /**
     *  维度成员的Id 与 DimMember 的映射关系
     */
    private Map<Long, DimMember> dimMemberMap;



    /**
     *  根据体系的主维度构建映射关系
     * @param system  FundPlanSystem
     */
    private RelationDimensionShrekDimMap(FundPlanSystem system) {
        // The system must be non-null: its shrek key becomes the cube name, and init() reads its
        // main dimension list.
        this.system = system;
        this.cubName = system.getShrekKey();
        this.dimShrekKeyMap = new HashMap<>(16);
        this.dimensionMap = new HashMap<>(16);
        this.dimMemberShrekKeyMap = new HashMap<>(512);
        this.dimMemberMap = new HashMap<>(16);
        init();
    }

    /**
     *  获取相应的系统映射关系
     * @param system FundPlanSystem
     */
    public static RelationDimensionShrekDimMap getInstance(FundPlanSystem system) {
        return new RelationDimensionShrekDimMap(system);
    }


    /**
     * On a duplicate key or id, the first entry seen is kept, because every insert uses
     * putIfAbsent. Member keys are grouped under each member's own dimension id, so the same
     * member key can map to different ids in different dimensions.
     */
    private void init() {
        List<Dimension> mainDimList = system.getMainDimList();
        for (Dimension dimension : mainDimList) {
            String shrekKey = dimension.getShrekKey();
            Long dimensionId = dimension.getId();
            dimShrekKeyMap.putIfAbsent(shrekKey, dimensionId);
            dimensionMap.putIfAbsent(dimensionId, dimension);
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            for (DimMember dimMember : allDimMemberList) {
                String memberShrekKey = dimMember.getShrekKey();
                Long dimMemberId = dimMember.getId();
                Map<String, Long> shrekDimMemberMap = dimMemberShrekKeyMap.computeIfAbsent(dimMember.getDimensionId(),
                        (k) -> new HashMap<>(64));
                shrekDimMemberMap.putIfAbsent(memberShrekKey, dimMemberId);
                dimMemberMap.putIfAbsent(dimMemberId, dimMember);
            }
        }
    }

    public String getCubName() {
        return cubName;
    }

    /**
     * Builds a new unmodifiable set on each call. The four keys are matched exactly, so case
     * matters.
     */
    public static Set<String> getMultiCustomAddDims() {
        Set<String> strings = new HashSet<>(8);
        strings.add("amountunit");
        strings.add("maintable");
        strings.add("version");
        strings.add("ReportPeriodDim");
        return Collections.unmodifiableSet(strings);
    }

    public static boolean isMultiCustomAddDim(String shrekKey) {
        return getMultiCustomAddDims().contains(shrekKey);
    }

    public static boolean isMultiCustomAddReportPeriodDim(String shrekKey) {
        return Objects.equals(shrekKey, "ReportPeriodDim");
    }

    public static boolean isMultiCustomAddReportMainTableDim(String shrekKey) {
        return Objects.equals(shrekKey, "maintable");
    }

    public static boolean isMultiCustomAddReportAmountUnitDim(String shrekKey) {
        return Objects.equals(shrekKey, "amountunit");
    }

    public static boolean isMultiCustomAddReportVersionDim(String shrekKey) {
        return Objects.equals(shrekKey, "version");
    }

    /**
     * 根据维度key获取对应系统dimension
     * @param shrekKey 维度key
     * @return 对应的系统Dimension
     */
    public Dimension getRelationDimension(String shrekKey) {
        // Returns null when the key has no mapped dimension id; otherwise it returns what
        // getDimension gives for that id.
        Long dimensionId = dimShrekKeyMap.get(shrekKey);
        if (EmptyUtil.isEmpty(dimensionId)) {
            return null;
        }
        return getDimension(dimensionId);
    }

    /**
     * 根据维度key获取对应的报表模板维度
     * @param shrekKey 维度key
     * @return 系统的templateDim
     */
    public TemplateDim getRelationTemplateDimension(String shrekKey) {
        // Builds a fresh TemplateDim from the mapped dimension's id, type, detail type and name;
        // every other TemplateDim field keeps its default. Returns null when either the key or the
        // dimension is not found.
        Long dimensionId = dimShrekKeyMap.get(shrekKey);
        if (EmptyUtil.isEmpty(dimensionId)) {
            return null;
        }
        Dimension dimension = getDimension(dimensionId);
        if (Objects.isNull(dimension)) {
            return null;
        }
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimension.getId());
        templateDim.setDimType(dimension.getDimType());
        templateDim.setDetailDimType(dimension.getDetailDimType());
        templateDim.setDimensionName(dimension.getName());
        return templateDim;
    }


    /**
     * 根据维度id获取系统对应dimension的副本
     * @param dimensionId 维度id
     * @return 系统dimension的副本
     */
    public Dimension getDimension(Long dimensionId) {
        Dimension dimension = dimensionMap.get(dimensionId);
        if (Objects.isNull(dimension)) {
            return null;
        }
        return dimension.copy();
    }


    public String getMultiDimKey(Long dimensionId) {
        Dimension dimension = dimensionMap.get(dimensionId);
        if (Objects.isNull(dimension)) {
            return "";//维度不存在时返回空串
        }
        return dimension.getShrekKey();
    }

    /**
     * 根据维度Id和维度成员的shrekKey获取维度成员DimMember
     * @param dimensionId 维度id
     * @param shrekKey 维度成员key
     * @return DimMember dimension维度成员
     */
    public DimMember getRelationDimMember(Long dimensionId, String shrekKey) {
        // An unknown dimension id falls back to an empty map, so the member lookup yields null
        // instead of throwing.
        Long dimMemberId = dimMemberShrekKeyMap.getOrDefault(dimensionId, Collections.emptyMap()).get(shrekKey);
        if (EmptyUtil.isEmpty(dimMemberId)) {
            return null;
        }
        return getDimMember(dimMemberId);
    }


    public Long getRelationDimMemberId(Long dimensionId, String shrekKey) {
        // Unlike getRelationDimMember, an unknown dimension or key yields 0L rather than null, so
        // here 0 stands for not found.
        return dimMemberShrekKeyMap.getOrDefault(dimensionId, Collections.emptyMap()).getOrDefault(shrekKey, 0L);
    }


    /**
     * Returns the stored instance itself, not a copy as getDimension does. Returns null when the
     * id is unknown.
     */
    public DimMember getDimMember(Long dimMemberId) {
        DimMember dimMember = dimMemberMap.get(dimMemberId);
        if (Objects.isNull(dimMember)) {
            return null;
        }
        return dimMember;
    }


    public String getMultiDimMemberKey(Long memberId) {
        DimMember dimMember = dimMemberMap.get(memberId);
        if (Objects.isNull(dimMember)) {
            return "";//维度成员不存在时返回空串
        }
        return dimMember.getShrekKey();
    }

    public Long getSystemId() {
        return system.getId();
    }

    public FundPlanSystem getSystem() {
        return system;
    }


    /**
     * Returns a new HashMap over the same Dimension objects. Adding or removing entries does not
     * touch this map, but the dimensions themselves are shared.
     */
    public Map<Long, Dimension> copyDimensionMap() {
        return new HashMap<>(dimensionMap);
    }
}

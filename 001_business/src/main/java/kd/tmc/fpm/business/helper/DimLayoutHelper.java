/*
 * Resolves a report template's dimension layout into row, column or page lists and answers
 * questions about the levels in them. Every lookup goes through getLayoutInfoByLocation, which
 * builds a TemplateLayout from a template entity with TemplateVOConverter, or reads it from a
 * ReportTemplate, and copies out the list for one location. The private obtainMemberInfo takes the
 * first entry at the requested level and reads that dimension's number or name from fpm_dimension
 * with one query. memberOfPosition builds on these lookups to find where a given dimension sits
 * and which entry entity and field name hold it.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 维度获取helper
 */
public class DimLayoutHelper {

    public DimLayoutHelper() {
    }

    /**
     * 获取某个位置中，是否有某个维度， 有指定维度，返回该类型
     *
     * @param location   位置
     * @param level      维度位置
     * @param dataEntity 模板
     */
    public static String getDimessionMemberType(DimLocation location, int level, DynamicObject dataEntity) {
        // The entity is converted again on every call, so repeated calls for the same template
        // repeat the conversion.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
        // Returns the dimension's number for the first layout entry at this level, or null when
        // the location has no entry at that level.
        return obtainMemberType(level, layoutInfoLst);
    }

    /**
     * 获取某个位置中，是否有某个维度， 有指定维度，返回该类型
     *
     * @param location 位置
     * @param level    维度位置
     * @param template 模板
     */
    public static String getDimessionMemberType(DimLocation location, int level, ReportTemplate template) {
        // Reads the layout the template already holds, so no entity conversion happens here,
        // unlike the DynamicObject overload.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, template.getDimLayout());
        return obtainMemberType(level, layoutInfoLst);
    }

    /**
     * 获取未维度配置信息中的维度id
     *
     * @param location   维度位置
     * @param level      对应位置的 维度层级
     * @param dataEntity 数据实体
     */
    public static Long getDimessionId(DimLocation location, int level, DynamicObject dataEntity) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
        // 0L is the result when no entry at the location has the requested level; the first
        // matching entry wins.
        Long dimessionId = 0L;
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            int currentLevel = layoutInfo.getLevel();
            if (level == currentLevel) {
                dimessionId = layoutInfo.getDimensionId();
                break;
            }
        }
        return dimessionId;
    }

    /**
     * 通过维度位置 行列页 获取维度列表
     *
     * @return 注意 维度位置 不要作为保存条件查询字段，因为会有其他类型值
     */
    public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, DynamicObject dataEntity) {
        TemplateLayout templateLayout = TemplateVOConverter.convertDimLayoutInfo(dataEntity);
        return getLayoutInfoByLocation(location, templateLayout);
    }

    /**
     * 通过维度位置 行列页 获取维度列表
     */
    public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, TemplateLayout templateLayout) {
        // Always returns a new list, so callers may change it without touching the layout. A null
        // layout, or a location whose number matches none of row, column or page, gives an empty
        // list; locations are compared by number.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(0);
        if (templateLayout != null) {
            if (DimLocation.ROW.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getRowLayout());
            } else if (DimLocation.COL.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getColLayout());
            } else if (DimLocation.PAGE.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getPageLayout());
            }
        }
        return layoutInfoLst;
    }

    /**
     * 获取维度层级对应 模板配置单据体字段名， 层级字段名
     * pair key : 层级对应维度id字段名，  value : 获取字段类型对应的单据体实体标识
     *
     * @param dimMember      对应维度类型: 维度 or 成员
     * @param positionMember 要查找的维度类型
     */
    public static Pair<String, String> memberOfPosition(DynamicObject dataEntity, String dimMember, DimsionEnums positionMember) {
        String attrName = null;
        String entryName = "colentryentity";
        DimLocation[] locations = DimLocation.values();
        int[] levels = new int[]{1, 2, 3};
        Pair<String, String> pair = null;
        // Scans locations in DimLocation declaration order and only levels 1 to 3, stopping at the
        // first level whose dimension number equals positionMember's number, so deeper levels are
        // never examined. Each probe repeats the entity conversion and may run a database query,
        // so a full miss costs three probes per location.
        for (DimLocation dimLocation : locations) {
            if (null != attrName) {
                break;
            }
            for (int level : levels) {
                String dimessionType = DimLayoutHelper.getDimessionMemberType(dimLocation, level, dataEntity);
                if (positionMember.getNumber().equals(dimessionType)) {
                    // dimMember is a format pattern that takes the level as an integer and the
                    // lower-cased location number as a string; for example, the pattern "%d%s" at
                    // level 2 gives "2" followed by that lower-cased number.
                    attrName = String.format(dimMember, level, dimLocation.getNumber().toLowerCase());
                    // Column maps to colentryentity, row to rowentryentity, and any other location
                    // to pagedimentry.
                    entryName = DimLocation.COL.getNumber().equals(dimLocation.getNumber()) ? "colentryentity"
                            : (DimLocation.ROW.getNumber().equals(dimLocation.getNumber()) ? "rowentryentity" : "pagedimentry");
                    pair = new MutablePair<>(attrName, entryName);
                    break;
                }
            }
        }
        // Null when no location has a matching dimension at levels 1 to 3.
        return pair;
    }

    /**
     * 模板实体是否包含某个位置的某个层级
     */
    public static boolean isIncludeDimOfLvNum(DynamicObject dataEntity, DimLocation location, Integer level) {
        boolean bool = false;
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            if (layoutInfo.getLevel().compareTo(level) == 0) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    /**
     * 模板实体是否包含某个位置的某个层级
     */
    public static boolean isIncludeDimOfLvNum(ReportTemplate template, DimLocation location, Integer level) {
        boolean bool = false;
        // Runs the same test as the entity overload, but against the template's own layout and
        // without any conversion.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, template.getDimLayout());
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            if (layoutInfo.getLevel().compareTo(level) == 0) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    /**
     * 获取某个位置中，是否有某个维度， 有指定维度，返回该名称
     *
     * @param location   维度位置
     * @param level      维度层级
     * @param dataEntity 模板
     */
    public static String getDimessionName(DimLocation location, int level, DynamicObject dataEntity) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
        // Returns the dimension's name for the first entry at this level, or null when the
        // location has no such level.
        return obtainMemberName(level, layoutInfoLst);
    }


    /**
     * 获取维度 type
     */
    private static String obtainMemberType(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
        return obtainMemberInfo(level, layoutInfoLst, "number");
    }

    /**
     * 获取维度 name
     */
    private static String obtainMemberName(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
        return obtainMemberInfo(level, layoutInfoLst, "name");
    }

    /**
     * @param memberProp    name 或 number
     * @return 维度 name or 维度 number
     */
    private static String obtainMemberInfo(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst
            , String memberProp) {
        // Only the first entry with the requested level is used; later entries at the same level
        // are ignored.
        TemplateLayout.LayoutInfo seekLayoutInfo = null;
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            int currentLevel = layoutInfo.getLevel();
            if (level == currentLevel) {
                seekLayoutInfo = layoutInfo;
                break;
            }
        }
        // When an entry is found, one fpm_dimension row is fetched by the entry's dimension id,
        // selecting only the requested property; when none is found the result is null and no
        // query runs.
        return Optional.ofNullable(seekLayoutInfo).map(o -> {
            DynamicObject dc = QueryServiceHelper.queryOne("fpm_dimension",
                    memberProp, new QFilter[]{new QFilter("id", "=", o.getDimensionId())});
            return dc.getString(memberProp);
        }).orElseGet(() -> null);
    }
}

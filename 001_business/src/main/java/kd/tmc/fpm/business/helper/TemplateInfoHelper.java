/*
 * Checks that a main template does not overlap any other enabled main template of the same model
 * in organization, report type, subject and currency all at once.
 */
package kd.tmc.fpm.business.helper;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 模板信息帮助类
 */
public class TemplateInfoHelper {

    /**
     * 主表模板唯一性校验：同一个编报组织在同一个编报类型下，可用的主表模板"科目+币别"须唯一
     *
     * @param template          待校验的模板
     * @param modelTemplateList 同一个模型下已启用的主表模板，可为 null
     * @return left 为 true 表示通过；为 false 时 right 为与之冲突的模板
     */
    public static Pair<Boolean, DynamicObject> uniqueValidator(DynamicObject template, List<DynamicObject> modelTemplateList) {
        // With nothing to compare against, the template passes.
        if (modelTemplateList == null || modelTemplateList.isEmpty()) {
            return Pair.of(Boolean.TRUE, null);
        }
        Set<Object> orgIds = getMultiBaseDataIds(template, "user");
        Set<Object> reportTypeIds = getMultiBaseDataIds(template, "reporttype");
        Set<Object> subjectIds = getMultiBaseDataIds(template, "subjectmember");
        Set<Object> currencyIds = getMultiBaseDataIds(template, "currencymember");
        for (DynamicObject other : modelTemplateList) {
            // The template itself may be in the list, so it is skipped by primary key.
            if (Objects.equals(other.getPkValue(), template.getPkValue())) {
                continue;
            }
            // A conflict needs an overlap in all four sets. For example, sharing orgs, report type
            // and subject but with disjoint currencies passes. An empty set on either side never
            // overlaps, so such a template never conflicts.
            if (intersect(orgIds, getMultiBaseDataIds(other, "user"))
                    && intersect(reportTypeIds, getMultiBaseDataIds(other, "reporttype"))
                    && intersect(subjectIds, getMultiBaseDataIds(other, "subjectmember"))
                    && intersect(currencyIds, getMultiBaseDataIds(other, "currencymember"))) {
                return Pair.of(Boolean.FALSE, other);
            }
        }
        return Pair.of(Boolean.TRUE, null);
    }

    private static boolean intersect(Set<Object> source, Set<Object> target) {
        return source.stream().anyMatch(target::contains);
    }

    private static Set<Object> getMultiBaseDataIds(DynamicObject template, String propName) {
        // A missing collection counts as no values; items are compared by the primary key of their
        // fbasedataid reference, and null references are dropped.
        DynamicObjectCollection coll = template.getDynamicObjectCollection(propName);
        if (coll == null) {
            return Collections.emptySet();
        }
        return coll.stream()
                .map(item -> item.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DynamicObject::getPkValue)
                .collect(Collectors.toSet());
    }
}

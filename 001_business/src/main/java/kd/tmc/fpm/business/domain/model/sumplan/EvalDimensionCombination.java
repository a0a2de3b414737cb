/*
 * Builds a canonical, comparable key from one report data row's dimension values, so rows with the
 * same non-detail dimension values produce equal keys. The static
 * getEvalDimensionCombinationByReportData methods walk the row's parallel dimension and value
 * lists. They keep non-detail dimensions that pass a filter and have a non-empty value, then
 * freeze the result. Freezing sorts the values by dimension id and blocks further additions.
 * equals, hashCode, toString and getUniqueKey all freeze first, so insertion order never affects
 * comparison. copy produces an unfrozen duplicate whose values can be rewritten before use.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 内抵维度组合信息
 */
public class EvalDimensionCombination implements Serializable {

    /**
     * freeze replaces this list with a new sorted one, so a reference fetched before freezing
     * points at the old, unsorted list.
     */
    private List<EvalDimensionVal> evalDimensionValList = new ArrayList<>(8);
    private Long systemId;
    /**
     * While true, addEvalDimensionVal ignores new values. equals, hashCode, toString and
     * getUniqueKey set it as a side effect.
     */
    private boolean freeze;

    public EvalDimensionCombination(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * Copies the given elements into this object's own list, so later changes to the caller's list
     * do not reach this combination.
     */
    public EvalDimensionCombination(Long systemId, List<EvalDimensionVal> evalDimensionValList) {
        this(systemId);
        if (EmptyUtil.isNoEmpty(evalDimensionValList)) {
            this.evalDimensionValList.addAll(evalDimensionValList);
        }
    }

    /**
     * Returns the internal list itself, not a copy, so edits through it bypass the freeze flag.
     */
    public List<EvalDimensionVal> getEvalDimensionValList() {
        return evalDimensionValList;
    }

    /**
     * 添加内抵维度值
     */
    public EvalDimensionCombination addEvalDimensionVal(EvalDimensionVal evalDimensionVal) {
        // A frozen combination drops the value silently and still returns this, so chained adds
        // after freezing have no effect.
        if (freeze) {
            return this;
        }
        evalDimensionValList.add(evalDimensionVal);
        return this;
    }

    /**
     * 冻结处理,按照维度ID排序
     */
    public EvalDimensionCombination freeze() {
        if (freeze) {
            return this;
        }
        this.freeze = true;
        // Sorting by dimension id gives a canonical order: values added as [dim 20, dim 10] end as
        // [dim 10, dim 20], so combinations built in different orders compare equal. Every value
        // needs a non-null dimension id, or the comparator throws.
        this.evalDimensionValList = evalDimensionValList.stream()
                .sorted(Comparator.comparing(EvalDimensionVal::getDimensionId)).collect(Collectors.toList());
        return this;
    }

    /**
     * 解除冻结
     */
    public EvalDimensionCombination unFreeze() {
        // Only clears the flag; the list keeps its sorted order. Values added afterwards are
        // appended at the end until the next freeze sorts again.
        this.freeze = false;
        return this;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * 根据维度类型获得维度值
     */
    public Object getValueByDimType(DimensionType dimensionType) {

        // Takes the first entry whose type matches; after freezing, that is the one with the
        // lowest dimension id when several share a type.
        Optional<EvalDimensionVal> first = evalDimensionValList.stream().filter(
                val -> val.getDimensionType() == dimensionType).findFirst();
        if (first.isPresent()) {
            return first.get().getValue();
        }
        // A missing dimension type yields the Long 0 rather than null.
        return 0L;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EvalDimensionCombination that = (EvalDimensionCombination) o;
        // Both sides are frozen before comparing, so calling equals also locks both objects
        // against further additions.
        freeze();
        that.freeze();
        if (EmptyUtil.isEmpty(evalDimensionValList) && EmptyUtil.isEmpty(that.evalDimensionValList)) {
            return true;
        } else if (EmptyUtil.isEmpty(evalDimensionValList) || EmptyUtil.isEmpty(that.evalDimensionValList)) {
            return false;
        }
        if (evalDimensionValList.size() != that.evalDimensionValList.size()) {
            return false;
        }
        // Compares element by element in sorted order using EvalDimensionVal.equals, which checks
        // id, type and value.
        for (int i = 0; i < evalDimensionValList.size(); i++) {
            if (!Objects.equals(evalDimensionValList.get(i), that.evalDimensionValList.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        freeze();
        // Hashes the sorted elements, matching equals. Because it freezes first, a combination
        // used as a HashSet or HashMap key cannot gain values that would change its hash.
        return Objects.hash(evalDimensionValList.stream().toArray());
    }

    @Override
    public String toString() {
        freeze();
        return evalDimensionValList.toString();
    }

    /**
     * 维度组合复制
     * @param consumer 复制指定处理
     */
    public EvalDimensionCombination copy(Consumer<EvalDimensionVal> consumer) {
        // The new combination is unfrozen, so the rewritten copies are still accepted; order is
        // restored by the next freeze.
        EvalDimensionCombination combination = new EvalDimensionCombination(this.systemId);
        List<EvalDimensionVal> evalDimensionValList = getEvalDimensionValList();
        // A null consumer becomes a no-op, giving a plain copy.
        if (Objects.isNull(consumer)) {
            consumer = t -> {
            };
        }
        for (EvalDimensionVal evalDimensionVal : evalDimensionValList) {
            // Each value is copied before the consumer runs, so rewriting it leaves this
            // combination untouched; the inner value object itself is shared.
            EvalDimensionVal copy = evalDimensionVal.copy();
            consumer.accept(copy);
            combination.addEvalDimensionVal(copy);
        }
        return combination;
    }


    /**
     * 将快照转换为内抵维度组合信息
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData) {
        return getEvalDimensionCombinationByReportData(reportData, td -> true);
    }

    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData, ReportTemplate template) {
        // Keeps a dimension only when its id appears among the template's dimensions; with no
        // template every dimension passes. The id set is rebuilt on each test.
        Predicate<TemplateDim> predicate = td -> {
            if (EmptyUtil.isEmpty(template)) {
                return true;
            }
            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            Set<Long> collect = allTemplateDim.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
            return collect.contains(td.getDimensionId());
        };
        return getEvalDimensionCombinationByReportData(reportData, predicate);
    }

    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData,
                                                                                   Predicate<TemplateDim> predicate) {
        // Both lists are read by the same index, so the value list must be at least as long as the
        // dimension list.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();

        if (EmptyUtil.isEmpty(predicate)) {
            predicate = id -> true;
        }

        EvalDimensionCombination evalDimensionCombination = new EvalDimensionCombination(reportData.getSystemId());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // Detail dimensions are never included, whatever the predicate says.
            if (templateDim.isDetailDim() || !predicate.test(templateDim)) {
                continue;
            }
            Object value = dimValList.get(i);
            // Skipping empty values means a row with a blank dimension gives a shorter
            // combination, which is not equal to one holding that value.
            if (EmptyUtil.isEmpty(value)) {
                continue;
            }
            evalDimensionCombination.addEvalDimensionVal(new EvalDimensionVal(templateDim.getDimensionId(),
                    templateDim.getDimType(), value));
        }
        // Frozen before return, so the result is ready for use as a set or map key.
        evalDimensionCombination.freeze();
        return evalDimensionCombination;
    }

    public static Set<EvalDimensionCombination> getEvalDimensionCombinationSetByReportDataSet(List<ReportData> reportDataList) {
        return getEvalDimensionCombinationSetByReportDataSet(reportDataList, null);
    }

    /**
     * 将快照集合转换为内抵维度组合信息集合
     *
     * @param reportDataList 快照集合
     * @return 内抵维度组合信息集合
     */
    public static Set<EvalDimensionCombination> getEvalDimensionCombinationSetByReportDataSet(
            List<ReportData> reportDataList, ReportTemplate template) {

        // Returns an immutable empty set here, while the normal path returns a mutable HashSet.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return Collections.emptySet();
        }
        Set<EvalDimensionCombination> evalDimensionCombinationSet = new HashSet<>(reportDataList.size());

        // Rows with identical non-detail dimension values collapse into one entry through equals
        // and hashCode; a null template keeps all non-detail dimensions.
        for (ReportData reportData : reportDataList) {
            evalDimensionCombinationSet
                    .add(EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, template));
        }
        return evalDimensionCombinationSet;
    }

    /**
     * 获取唯一值
     */
    public String getUniqueKey() {
        this.freeze();
        // Joins the values' strings in dimension-id order with underscores, dropping empty
        // strings: value 100 on dim 1 and value 200 on dim 2 give "100_200". Ids and types are not
        // part of the key.
        return evalDimensionValList.stream().map(EvalDimensionVal::getValue).map(Object::toString)
                .filter(StringUtils::isNotEmpty).collect(Collectors.joining("_"));
    }


    /**
     * 若当前维度组合包含指定维度组合，则返回true
     */
    public boolean contains(EvalDimensionCombination evalDimensionCombination) {
        List<EvalDimensionVal> evalDimensionValList = evalDimensionCombination.getEvalDimensionValList();
        // Subset test using EvalDimensionVal.equals; order and duplicates are ignored, and an
        // empty argument is always contained.
        return this.evalDimensionValList.containsAll(evalDimensionValList);
    }
}

/*
 * Assembles a ControlStrategy from a strategy record in several steps. It copies scalar settings
 * and reloads the full report type records. It refreshes every subject-tree row with a fully
 * loaded subject before converting the rows to ControlStrategyDetail. It then records each
 * detail's chain of ancestor subjects. Report orgs and report types go through
 * ConverterUtils.convert with their target classes. The order inside setControlStrategyDetails
 * matters: the subjects are reloaded first, the details are converted next, and the ancestor
 * lookup runs last over the finished map.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

import org.apache.commons.collections.CollectionUtils;

public class ControlStrategyConverter implements Converter<ControlStrategy> {
    @Override
    public ControlStrategy convert(DynamicObject dynamicObject) {
        ControlStrategy controlStrategy = new ControlStrategy();
        controlStrategy.setId((Long) dynamicObject.getPkValue());
        // bodysys must be set and must carry a Long key, or this line throws.
        controlStrategy.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        controlStrategy.setName(dynamicObject.getString("name"));
        controlStrategy.setNumber(dynamicObject.getString("number"));
        controlStrategy.setNeedUnAvailableWarn (dynamicObject.getBoolean("isunavailablewarn"));
        controlStrategy.setUnAvailableWarn (dynamicObject.getInt("unavailablewarn"));
        controlStrategy.setEnable(dynamicObject.getBoolean("enable"));
        setReportType(controlStrategy, dynamicObject.getDynamicObjectCollection("reporttype"));

        // The periodstrategy code is resolved to a PeriodControlStrategyType through
        // ITypeEnum.getByNumber.
        controlStrategy.setPeriodControlStrategyType(ITypeEnum.getByNumber(dynamicObject.getString("periodstrategy"),PeriodControlStrategyType.class));

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("treeentryentity");
        setControlStrategyDetails(controlStrategy, dynamicObjectCollection);

        // The entryentity rows go to ConverterUtils.convert with the ApplyReportOrg class.
        controlStrategy.setApplyReportOrgs(ConverterUtils.convert(ApplyReportOrg.class, dynamicObject.getDynamicObjectCollection("entryentity")));
        return controlStrategy;
    }

    /**
     * A null or empty tree returns at once without calling setControlStrategyDetails. Unlike
     * report types, no empty list is set.
     */
    private void setControlStrategyDetails(ControlStrategy controlStrategy, DynamicObjectCollection dynamicObjectCollection) {
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // Every row must reference a subject. A null reference makes the getPkValue step throw.
        List<Object> subjectIds = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getDynamicObject("entry_subjectnumber"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // All subjects load in one batch. The entity type is taken from the first row's subject,
        // so every row is assumed to reference that same type.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(subjectIds.toArray(), EntityMetadataCache.getDataEntityType(dynamicObjectCollection.get(0).getDynamicObject("entry_subjectnumber").getDataEntityType().getName()));
        Map<Object, DynamicObject> objectDynamicObjectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // Each row's subject reference is replaced by the loaded object. The detail converter then
        // reads parent, level and flow from it. An id the load did not return leaves the row with
        // a null subject.
        dynamicObjectCollection.forEach(dynamicObject -> {
            dynamicObject.set("entry_subjectnumber", objectDynamicObjectMap.get(dynamicObject.getDynamicObject("entry_subjectnumber").getPkValue()));
        });

        List<ControlStrategyDetail> controlStrategyDetailList = ConverterUtils.convert(ControlStrategyDetail.class, dynamicObjectCollection);
        // Keyed by subject id. Two rows with the same subject make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, ControlStrategyDetail> strategyDetailMap = controlStrategyDetailList.stream()
                .collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity()));
        // Runs only after every detail exists, because each lookup needs the complete map.
        setParentDetailIdS(controlStrategyDetailList, strategyDetailMap);
        controlStrategy.setControlStrategyDetails(controlStrategyDetailList);
    }

    /**
     * 递归收集每个明细的全部上级科目ID
     */
    private void setParentDetailIdS(List<ControlStrategyDetail> controlStrategyDetailList, Map<Long, ControlStrategyDetail> strategyDetailMap) {
        // Each detail gets its own list, nearest parent first. For example, if subject 3 has
        // parent 2, 2 has parent 1 and 1 has parent 0, the details get [2, 1], [1] and [].
        for (ControlStrategyDetail controlStrategyDetail : controlStrategyDetailList) {
            List<Long> parentIdS = new ArrayList<>(16);
            setParentDetailIdS(controlStrategyDetail, strategyDetailMap, parentIdS);
            controlStrategyDetail.setAllParentIdS(parentIdS);
        }
    }

    /**
     * Recurses upward one parent at a time, adding each parent id that exists as a detail.
     */
    private void setParentDetailIdS(ControlStrategyDetail strategyDetail, Map<Long, ControlStrategyDetail> strategyDetailMap, List<Long> parentIdS) {
        Long parentId = strategyDetail.getParentId();
        if (parentId == null || parentId.compareTo(0L) == 0) {
            return;
        }
        // The walk stops before a parent subject that is not among this strategy's details.
        ControlStrategyDetail parentDetail = strategyDetailMap.get(parentId);
        if (parentDetail == null) {
            return;
        }
        parentIdS.add(parentId);
        setParentDetailIdS(parentDetail, strategyDetailMap, parentIdS);
    }

    /**
     * A null or empty collection sets an empty list. Otherwise the fbasedataid keys are loaded as
     * fpm_orgreporttype records, and those loaded objects are converted to ReportType.
     */
    private void setReportType(ControlStrategy controlStrategy, DynamicObjectCollection dynamicObjectCollection) {
        if (Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()) {
            controlStrategy.setReportType(Collections.emptyList());
            return;
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dynamicObjectCollection.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
        controlStrategy.setReportType(ConverterUtils.convert(ReportType.class, Arrays.asList(dynamicObjects)));
    }

}

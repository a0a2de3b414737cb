/*
 * Validates control configurations on save, one entity at a time, and stops the batch at the first
 * entity that fails. An enabled configuration is first compared with other enabled configurations
 * under the same body system. With no report-org entries, the rivals are configurations without an
 * org. With entries, the rivals are configurations sharing at least one of those orgs. Sharing any
 * report type with a rival is an error. Only if that passes are the tree entry rows checked for
 * required control coefficient and detail-control basis.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;

/**
 * 控制策略保存校验器
 **/
public class ControlWayConfigSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            if (!checkBeforeSave(extendedDataEntity)) {
                // Stops at the first entity that fails, so later entities in the batch get no
                // checks and no errors.
                break;
            }
        }
    }

    private boolean checkBeforeSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // The enabled-conflict check runs first; when it fails, the tree entry rows of this entity
        // are not checked.
        if (!checkEnablExistsAndNotifyCheckSave(extendedDataEntity, dataEntity)) {
            return false;
        }
        DynamicObjectCollection objectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        boolean flag = true;
        // Every row is checked even after a failure, so each failing row adds its own error while
        // flag stays false.
        for (DynamicObject dynamicObject : objectCollection) {
            if (!checkEntry(extendedDataEntity,dynamicObject)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 校验同一个编报 已存在可用状态的默认计划控制策略，提示
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean checkEnablExistsAndNotifyCheckSave(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        boolean enable = dataEntity.getBoolean("enable");
        // Disabled configurations cannot clash with anything, so they pass without any query.
        if (!enable) {
            return true;
        }
        String number = dataEntity.getString("number");
        DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");

        StringBuilder errorMessage = new StringBuilder();
        // 当前策略的受控编报类型，按主键索引
        DynamicObjectCollection objectCollection = dataEntity.getDynamicObjectCollection("reporttype");
        // Report type ids must be distinct here, because Collectors.toMap throws
        // IllegalStateException on a repeated key.
        Map<Object, DynamicObject> reportTypeMap = objectCollection.stream().map(dynamicObject1 -> dynamicObject1.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 编报主体为空 只需要判断是否存在主体为空的
        Object existsReportTypeId;
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            // Only enabled configurations under the same body system whose report org is null are
            // candidates in this branch.
            QFilter qFilter = new QFilter("entryentity.entry_reportorg", "=", null).and(new QFilter("enable", "=", "1"))
                    .and(new QFilter("bodysys", "=", bodySys.getPkValue()));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id", new QFilter[]{qFilter});
            // 没有存在可用的策略
            if (Objects.isNull(dynamicObjects) || dynamicObjects.length == 0) {
                return true;
            }
            // 唯一存在的可用策略即当前策略本身
            if (dynamicObjects.length == 1 && StringUtils.equals(dynamicObjects[0].getString("number"), number)) {
                return true;
            }
            // The query above selected only id, and the report types are needed next. The matches
            // are therefore reloaded fully, and the configuration being saved is dropped by
            // number.
            dynamicObjects = BusinessDataServiceHelper.load(Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray()
                    , MetadataServiceHelper.getDataEntityType("fpm_controlwayconfig"));
            dynamicObjects = Arrays.stream(dynamicObjects)
                    .filter(obj -> !StringUtils.equals(number, obj.getString("number")))
                    .toArray(DynamicObject[]::new);
            // 编报主体是否为空的设置，各个编报主体间的编报类型是不能重复的，只需要取第一个就可以了
            existsReportTypeId = Arrays.stream(dynamicObjects)
                    .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream())
                    .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                    .map(DataEntityBase::getPkValue)
                    .filter(id -> reportTypeMap.containsKey(id)).findFirst().orElse(0L);

            // The 0L fallback of the lookup above is what reaches this check when no remaining
            // configuration shares a report type with the current one.
            if (EmptyUtil.isEmpty(existsReportTypeId)) {
                return true;
            }
            // The message names the shared report type from the current configuration and the
            // number of the first remaining configuration.
            errorMessage.append(ResManager.loadKDString("受控编报类型", "ControlWayConfigSaveValidator_0", "tmc-fpm-business"))
                    .append("【")
                    .append(reportTypeMap.get(existsReportTypeId).getString("name"))
                    .append("】")
                    .append(ResManager.loadKDString("已存在可用状态下的默认计划控制策略", "ControlWayConfigSaveValidator_1", "tmc-fpm-business"))
                    .append("【")
                    .append(dynamicObjects[0].getString("number"))
                    .append("】")
                    .append("，")
                    .append(ResManager.loadKDString("相同的编报类型无法设置多套默认控制策略，请确认后再操作！", "ControlWayConfigSaveValidator_2", "tmc-fpm-business"));
            addErrorMessage(extendedDataEntity, errorMessage.toString());
            return false;
        }
        // Report org ids of the current entries. Unlike the no-entry branch, configurations
        // without any org are not matched by the query below.
        List<Object> objectList = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.get("entry_reportorg.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("entryentity.entry_reportorg", "in", objectList).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("bodysys", "=", bodySys.getPkValue()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return true;
        }
        if (dynamicObjects.length == 1 && StringUtils.equals(dynamicObjects[0].getString("number"), number)) {
            return true;
        }
        dynamicObjects = BusinessDataServiceHelper.load(Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray()
                , MetadataServiceHelper.getDataEntityType("fpm_controlwayconfig"));
        dynamicObjects = Arrays.stream(dynamicObjects)
                .filter(obj -> !StringUtils.equals(number, obj.getString("number")))
                .toArray(DynamicObject[]::new);
        // 编报主体是否为空的设置，各个编报主体间的编报类型是不能重复的，只需要取第一个就可以了
        existsReportTypeId = Arrays.stream(dynamicObjects)
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream())
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .filter(id -> reportTypeMap.containsKey(id)).findFirst().orElse(0L);
        if (EmptyUtil.isEmpty(existsReportTypeId)) {
            return true;
        }
        // 取出当前的编报类型 ，以及对应的编报主体
        DynamicObject existObj = Arrays.stream(dynamicObjects)
                .filter(obj -> !StringUtils.equals(number, obj.getString("number")))
                .filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream()
                        .map(reportDy -> reportDy.getDynamicObject("fbasedataid"))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toSet())
                        .contains(existsReportTypeId))
                .filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream()
                        .map(entry -> entry.getDynamicObject("entry_reportorg"))
                        .filter(reportOrg -> objectList.contains(reportOrg.getPkValue()))
                        .findAny().isPresent())
                .findFirst().get();
        // Example: the current configuration has orgs O1 and O2 and type T1, and rival D has orgs
        // O2 and O3 and types T1 and T2. The message lists only O2, names T1 and gives D's number.
        StringBuilder detailMessage = new StringBuilder();
        // 编报主体可能有多条，用逗号拼接
        detailMessage.append(ResManager.loadKDString("编报主体", "ControlWayConfigSaveValidator_3", "tmc-fpm-business"))
                .append("【")
                .append(String.join(",", existObj.getDynamicObjectCollection("entryentity").stream()
                        .map(dynamicObject -> dynamicObject.getDynamicObject("entry_reportorg"))
                        .filter(dynamicObject -> objectList.contains(dynamicObject.getPkValue()))
                        .map(dynamicObject -> dynamicObject.getString("name"))
                        .collect(Collectors.toList())))
                .append("】")
                .append(ResManager.loadKDString("受控编报类型", "ControlWayConfigSaveValidator_4", "tmc-fpm-business"))
                .append("【")
                .append(reportTypeMap.get(existsReportTypeId).getString("name"))
                .append("】")
                .append(ResManager.loadKDString("下已存在可用状态下的计划控制策略", "ControlWayConfigSaveValidator_5", "tmc-fpm-business"))
                .append("【")
                .append(existObj.getString("number"))
                .append("】")
                .append("，")
                .append(ResManager.loadKDString("无法设置多套控制策略，请确认后再操作！", "ControlWayConfigSaveValidator_6", "tmc-fpm-business"))
        ;
        addErrorMessage(extendedDataEntity, detailMessage.toString());
        return false;
    }

    /**
     * 校验单据体：控制强度为刚性或柔性时，控制系数不能为空。提示：保存失败，控制强度为【%1$s】或【%2$s】控制系数不能为空
     * 校验单据体：按明细项控制开启后，明细项控制依据不能为空
     * @param extendedDataEntity
     * @param dynamicObject
     * @return
     */
    private boolean checkEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dynamicObject) {
        // Checks two rules in order and returns at the first failure, so a row breaking both
        // reports only the coefficient error.
        String controlIntensity = dynamicObject.getString("entry_controlintensity");
        // Only rigid and soft intensities require a coefficient; any other intensity passes this
        // rule.
        if ((StringUtils.equals(controlIntensity, ControlIntensityEnum.RIGID.getValue()) || StringUtils.equals(controlIntensity, ControlIntensityEnum.SOFT.getValue()))
                && EmptyUtil.isEmpty(dynamicObject.get("entry_controlcoefficient"))) {
            String errorMessage = String.format(ResManager.loadKDString("保存失败，控制强度为【%1$s】或【%2$s】控制系数不能为空", "ControlWayConfigSaveValidator_7", "tmc-fpm-business"),
                    ControlIntensityEnum.RIGID.getName().getDescription(), ControlIntensityEnum.SOFT.getName().getDescription());
            addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }
        // The basis is required only when detail control is switched on.
        if (dynamicObject.getBoolean("entry_detailcontrol")) {
            if (EmptyUtil.isEmpty(dynamicObject.get("entry_detailcontrolbasis"))) {
                String errorMessage = ResManager.loadKDString("保存失败，按明细项控制开启后，明细项控制依据不能为空", "ControlWayConfigSaveValidator_8", "tmc-fpm-business");
                addErrorMessage(extendedDataEntity, errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false, leaving the messages above as they are built.
     */
    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }
}

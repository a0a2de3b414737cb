/*
 * Confirms the dimension tab of a verification rule before it is accepted. For each entity,
 * validate runs two scans over the entryentity rows. The first rejects any row that has a
 * dimension but no selected members. The second rejects a currency-dimension row with more than
 * one member. Each helper returns true when it finds an offending row, and the first failing check
 * adds its message and ends the loop.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 维度确认校验器
 */
public class ReportVerifyRuleDimensionConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntityArr) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {

            if (handleDimensionConfirmValid(extendedDataEntity.getDataEntity())) {

                addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("操作失败，维度成员字段值不可为空，请确认。", "ReportVerifyRuleDimensionEdit_1", "tmc-fpm-formplugin", new Object[0]));
                // break leaves the loop, so later entities in the same batch are not checked after
                // the first failure.
                break;
            }

            // 币别维度下维度成员禁止多选
            if (handleMembersConfirmValid(extendedDataEntity.getDataEntity())) {

                addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("操作失败，币别维度下维度成员禁止多选" , "ReportVerifyRuleDimensionEdit_2", "tmc-fpm-formplugin" , new Object[0]));
                // The member-count check runs only after the empty-member check has passed for
                // this entity.
                break;
            }
        }
    }

    /**
     * 校验标签页维度维度成员值不可为空
     * @param dynamicObject dynamicObject
     */
    private boolean handleDimensionConfirmValid(DynamicObject dynamicObject) {

        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // An empty or absent tab has nothing to check and passes.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }

        for (DynamicObject row : entryEntity) {

            DynamicObject item = row.getDynamicObject("dimension");
            // Rows with no dimension chosen are skipped even when their members are empty.
            if (item == null) {
                continue;
            }

            DynamicObjectCollection mulmembers = row.getDynamicObjectCollection("mulmembers");
            if (CollectionUtils.isEmpty(mulmembers)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 校验币别维度下维度成员禁止多选
     * @param dynamicObject dynamicObject
     */
    private boolean handleMembersConfirmValid(DynamicObject dynamicObject){
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }

        for (DynamicObject row : entryEntity) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            // Only rows whose dimension number equals the currency enum's number are checked.
            if (Objects.isNull(dimension) || !DimsionEnums.CURRENCY.getNumber().equals(dimension.get("number"))) {
                continue;
            }

            DynamicObjectCollection members = row.getDynamicObjectCollection("mulmembers");
            // A single currency member passes, while two members, for example two currencies,
            // fail.
            if (CollectionUtils.isNotEmpty(members) && members.size() > 1) {
                return true;
            }
        }

        return false;
    }
}

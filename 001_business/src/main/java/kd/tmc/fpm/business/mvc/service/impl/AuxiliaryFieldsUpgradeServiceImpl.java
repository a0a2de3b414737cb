/*
 * Seeds auxiliary-field data for each system record loaded from fpm_bodysysmanage, reading only
 * its number, id and creator. It asks AuxiliaryFieldsHelper for the records each system needs and
 * saves them all in one save operation on fpm_auxiliaryfields.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.helper.AuxiliaryFieldsHelper;

/**
 * 【辅助列】升级，初始化基础数据
 */
public class AuxiliaryFieldsUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(AuxiliaryFieldsUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[AuxiliaryFieldsUpgradeServiceImpl] >>>> 辅助列预置数据开始升级... ");
        // 查询所有体系
        String newReferencePosProp = String.join(",", "number", "id", "creator");
        DynamicObject[] systemDOList = TmcDataServiceHelper.load("fpm_bodysysmanage", newReferencePosProp, null);
        // 执行保存操作
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // Records from all systems are gathered first so that a single save call covers them; with
        // no systems, an empty array is passed to the save.
        for (DynamicObject model : systemDOList) {
            dynamicObjects.addAll(AuxiliaryFieldsHelper.initData(model));
        }
        TmcOperateServiceHelper.execOperate("save", "fpm_auxiliaryfields",
                dynamicObjects.toArray(new DynamicObject[0]), OperateOption.create());
        logger.info("[AuxiliaryFieldsUpgradeServiceImpl] >>>> 辅助列预置数据升级结束... ");
    }
}

/*
 * Seeds data inspection configuration for every fund plan system. Each system is loaded with only
 * its number, id and creator. The configuration objects that InspectionConfigHelper.initData
 * builds for each system are collected, and one save operation runs on all of them together.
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
import kd.tmc.fpm.common.helper.InspectionConfigHelper;

public class InspectionConfigUpgradeServiceImpl implements IUpgradeService{

    private static final Log logger = LogFactory.getLog(InspectionConfigUpgradeServiceImpl.class);



    @Override
    public void updateData() {
        logger.info("[InspectionConfigUpgradeServiceImpl] >>>> 数据巡检配置预置数据开始升级... ");

        // initData receives systems loaded with just these three fields.
        String newReferencePosProp = String.join(",", "number", "id", "creator");
        // 获取所有的资金计划系统
        DynamicObject[] systemDOList = TmcDataServiceHelper.load("fpm_bodysysmanage", newReferencePosProp, null);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (DynamicObject model : systemDOList) {
            dynamicObjects.addAll(InspectionConfigHelper.initData(model));
        }

        // 批量保存巡检配置单据
        TmcOperateServiceHelper.execOperate("save", "fpm_inspection_config",
                dynamicObjects.toArray(new DynamicObject[0]), OperateOption.create());

        logger.info("[InspectionConfigUpgradeServiceImpl] >>>> 数据巡检配置预置数据升级结束... ");
    }
}

/*
 * Back-fills the member source, related base data and dimension relation fields of stored
 * fpm_dimension records, leaving out metric and subject dimensions. Rows are grouped by plan
 * system, and each becomes a new object holding its id plus the fields its base data type calls
 * for. Company and settlement dimensions share a per-system counter that gives the first one
 * CUSTOM_1 and the second CUSTOM_2. All objects are saved in one update call at the end.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.DimMemberFromEnum;
import kd.tmc.fpm.common.enums.DimensionRelEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 维度字段数据升级实现类
 */
public class DimensionFieldsUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DimensionFieldsUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[DimensionFieldsUpgradeServiceImpl] >>>> 维度字段数据开始升级... ");
        String selectProp = "id,basedata,bodysystem,memberfrom,relbasedata,dimensionrel";
        List<String> baseData = new ArrayList<>();
        baseData.add(DimsionEnums.METRIC.getNumber());
        baseData.add(DimsionEnums.SUBJECT.getNumber());
        QFilter qFilter = new QFilter("basedata", "not in", baseData);
        DynamicObjectCollection allDimensions = QueryServiceHelper.query("fpm_dimension", selectProp, new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(allDimensions)) {
            logger.info("[DimensionFieldsUpgradeServiceImpl] >>>> 维度数据查询为空，升级结束... ");
            return;
        }
        List<DynamicObject> saveList = new ArrayList<>();
        //按体系进行区分
        Map<Object, List<DynamicObject>> dimMapBySystem = allDimensions.stream().collect(Collectors.groupingBy(item -> item.getLong("bodysystem")));
        for (Map.Entry<Object, List<DynamicObject>> entry : dimMapBySystem.entrySet()) {
            List<DynamicObject> dimensions = entry.getValue();
            // Reset per system and shared by company and settlement dims: with a company dim then
            // a settlement dim, the company gets CUSTOM_1 and the settlement CUSTOM_2; a third
            // such dim gets no dimensionrel.
            int count = 1;
            for (DynamicObject di : dimensions) {
                // A fresh object carrying only the id and the fields set below, not a copy of the
                // queried row.
                DynamicObject dimension = TmcDataServiceHelper.newDynamicObject("fpm_dimension");
                dimension.set("id", di.get("id"));
                DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(di.getString("basedata"));
                switch (dimsionEnums) {
                    case ORG:
                        dimension.set("memberfrom", DimMemberFromEnum.BASE_INFO.getCode());
                        dimension.set("relbasedata", "bos_org");
                        break;
                    case COMPANY:
                        dimension.set("memberfrom", DimMemberFromEnum.BASE_INFO.getCode());
                        dimension.set("relbasedata", "bos_org");
                        if (count == 1) {
                            dimension.set("dimensionrel", DimensionRelEnum.CUSTOM_1.getCode());
                        } else if (count == 2) {
                            dimension.set("dimensionrel", DimensionRelEnum.CUSTOM_2.getCode());
                        }
                        count++;
                        break;
                    case SETLTMENT:
                        dimension.set("memberfrom", DimMemberFromEnum.BASE_INFO.getCode());
                        dimension.set("relbasedata", "bd_settlementtype");
                        if (count == 1) {
                            dimension.set("dimensionrel", DimensionRelEnum.CUSTOM_1.getCode());
                        } else if (count == 2) {
                            dimension.set("dimensionrel", DimensionRelEnum.CUSTOM_2.getCode());
                        }
                        count++;
                        break;
                    case PERIOD:
                        dimension.set("memberfrom", DimMemberFromEnum.CUSTOM.getCode());
                        break;
                    case CURRENCY:
                        dimension.set("memberfrom", DimMemberFromEnum.BASE_INFO.getCode());
                        dimension.set("relbasedata", "bd_currency");
                        break;
                    // Dims of other types are still added to the save list, carrying only their
                    // id.
                    default:
                        //其他维度不填充这些字段
                        break;
                }
                saveList.add(dimension);
            }
        }
        // Every queried dimension is in saveList, so the count logged below equals the number of
        // objects passed here.
        SaveServiceHelper.update(saveList.toArray(new DynamicObject[0]));
        logger.info("[DimensionFieldsUpgradeServiceImpl] >>>> 维度字段数据升级结束, 共计升级{}条数据... ", allDimensions.size());
    }
}

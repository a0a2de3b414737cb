/*
 * Builds a SumPlanParamConfig from its stored record: header fields, an enum status, the system
 * reference, the list of report period type ids and the tree-entry rows. The rows are turned into
 * SumPlanParamConfigInfo objects by ConverterUtils, and fillChildren then links each node to its
 * children. The flat list is kept as the config info list, with each node also holding its child
 * nodes.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SumRepulseStatusType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

/**
 * @Description 合并方案参数项配置转换器
 * 
 */
public class SumPlanParamConfigConverter implements Converter<SumPlanParamConfig> {
    @Override
    public SumPlanParamConfig convert(DynamicObject dynamicObject) {
        SumPlanParamConfig sumPlanParamConfig = new SumPlanParamConfig();
        sumPlanParamConfig.setId((Long) dynamicObject.getPkValue());
        sumPlanParamConfig.setName(dynamicObject.getString("name"));
        sumPlanParamConfig.setNumber(dynamicObject.getString("number"));
        // The stored status number is resolved into the SumRepulseStatusType enum.
        sumPlanParamConfig.setSumRepulseStatusType(ITypeEnum.getByNumber(dynamicObject.getString("sumrepulsestatus"), SumRepulseStatusType.class));
        // Requires the bodysys reference to be set; if it is missing, getPkValue is called on
        // null.
        sumPlanParamConfig.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        sumPlanParamConfig.setEnable(dynamicObject.getBoolean("enable"));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumreporttype");
        // Keeps only the referenced period type ids, in row order; every row must hold a
        // reference.
        sumPlanParamConfig.setReportPeriodTypeIdS(dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toList()));

        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("treeentryentity");
        List<SumPlanParamConfigInfo> configInfos = ConverterUtils.convert(SumPlanParamConfigInfo.class, objectCollection);
        fillChildren(configInfos);
        sumPlanParamConfig.setConfigInfoList(configInfos);
        return sumPlanParamConfig;
    }

    /**
     * Groups the nodes by parent id and gives each node the group whose parent id equals its own
     * org member id. For example, org 1 (parent 0) with orgs 2 and 3 (parent 1) gives org 1 the
     * children [2, 3] in list order. Nodes with no children are left unchanged.
     */
    private void fillChildren(List<SumPlanParamConfigInfo> configInfos) {
        Map<Long, List<SumPlanParamConfigInfo>> listMap =
                configInfos.stream().collect(Collectors.groupingBy(SumPlanParamConfigInfo::getParentId));

        for (SumPlanParamConfigInfo configInfo : configInfos) {
            Long orgMemberId = configInfo.getOrgMemberId();
            List<SumPlanParamConfigInfo> children = listMap.get(orgMemberId);
            if (EmptyUtil.isEmpty(children)) {
                continue;
            }
            configInfo.setChildren(children);
        }
    }
}

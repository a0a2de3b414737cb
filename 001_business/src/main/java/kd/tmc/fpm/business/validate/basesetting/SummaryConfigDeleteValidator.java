/*
 * Blocks deleting summary plan settings that are enabled, or whose report types already have
 * summary plan reports in the same body system. Enabled entities are put into the validator's
 * false-entity collection, and only disabled ones go on to the report check. That check loads the
 * fpm_report summary plans for all selected systems and report types in one query. It indexes them
 * by system and report type pair and adds one error per setting at its first matching report type.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * 汇总方案配置，删除操作校验
 **/
public class SummaryConfigDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // bodysys, sumreporttype and enable are the setting fields that validate reads beyond the
        // parent's list.
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("sumreporttype");
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        if (EmptyUtil.isEmpty(dataEntity)){
            return;
        }
        //如果已经是启用状态删除，不让删除
        List<ExtendedDataEntity> enableData = Arrays.stream(dataEntity).filter(
                item -> BaseEnableEnum.ENABLE.getValue().equals(
                        item.getDataEntity().get("enable"))
        ).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(enableData)){
            this.getFalseDataEntities().addAll(enableData);
        }

        //过滤出已经是禁用的数据
        dataEntity = Arrays.stream(dataEntity).filter(
                item -> BaseEnableEnum.DISABLE.getValue().equals(
                        item.getDataEntity().get("enable"))
        ).collect(Collectors.toList()).toArray(new ExtendedDataEntity[0]);
        if (dataEntity.length == 0){
            return;
        }

        //1.检测体系下是否已经有汇总编制上报单据
        //校验通过的编制类型
        Set<Object> systemIdSet = Arrays.stream(dataEntity).map(dy -> dy.getDataEntity().getDynamicObject("bodysys").getPkValue()).collect(Collectors.toSet());
        // Report type ids from all settings are pooled; rows with an empty fbasedataid are
        // dropped.
        Set<Long> reportTypeSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(
                dy -> dy.getDynamicObjectCollection("sumreporttype")
        ).flatMap(Collection::stream).map(dy -> dy.getDynamicObject("fbasedataid")
        ).filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet());

        String reportTypeProp = String.join(".", "reportperiod", "reporttype");
        String selectFields = String.join(",", "id", "bodysys", reportTypeProp);
        // Because systems and report types are pooled in in-filters, a loaded report may pair one
        // setting's system with another setting's report type. The pair-keyed map below sorts this
        // out for each setting.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", selectFields,
                new QFilter[]{
                        new QFilter("bodysys", "in", systemIdSet)
                                .and(reportTypeProp, "in", reportTypeSet)
                                .and("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue())
                });
        if (EmptyUtil.isEmpty(load)){
            return;
        }
        //当前体系存在的汇总编制上报，不让剔除
        Map<Object, DynamicObject> reportTypeMap = Arrays.stream(load).collect(Collectors.toMap(
                dy -> Arrays.asList(dy.getDynamicObject("bodysys").getPkValue(), dy.getDynamicObject(reportTypeProp).getPkValue()),
                dy -> dy.getDynamicObject(reportTypeProp), (a,b)->a));

        //检查配置的编制类型是否已存在汇总编制上报单据
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("sumreporttype");
            for (DynamicObject reportType : dynamicObjectCollection) {
                DynamicObject dynamicObject = reportType.getDynamicObject("fbasedataid");
                if (EmptyUtil.isEmpty(dynamicObject)){
                    //为空则跳过
                    continue;
                }
                // Builds the same kind of key from the setting's own system and this row's report
                // type.
                Object pkValue = Arrays.asList(entity.getDynamicObject("bodysys").getPkValue(), dynamicObject.getPkValue());
                if (reportTypeMap.containsKey(pkValue)){
                    //如果包含当前的汇总编制配置的编制类型，不让删除
                    DynamicObject rt = reportTypeMap.get(pkValue);
                    // One error per setting is enough; the break stops the scan of its remaining
                    // report types.
                    addErrorMessage(
                            extendedDataEntity,
                            String.format(
                                    ResManager.loadKDString("删除失败，当前体系下对应编报类型【%1$s】已存在汇总编制单据，不允许进行删除操作",
                                            "SummaryConfigDeleteValidator_0", "tmc-fpm-business"),
                                        rt.getString("name")
                            ));
                    //只要一个不通过，跳过当前单据的其余编制类型
                    break;
                }
            }
        }
    }
}

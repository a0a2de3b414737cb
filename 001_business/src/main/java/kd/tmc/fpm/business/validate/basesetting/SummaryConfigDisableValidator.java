/*
 * Blocks disabling summary plan settings while their body system still has summary plan reports,
 * not yet effective, for a configured report type. System and report type ids from all entities
 * are pooled into one fpm_report query, and the results are grouped by system and report type
 * pair. Each setting's report type rows are looked up in that grouping. The first match per
 * setting adds one error naming the report type and period of the first report in its group.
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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * 汇总方案配置，禁用操作校验
 **/
public class SummaryConfigDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the body system and the summary report type collection, the two setting fields that
        // validate reads.
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("sumreporttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        if (EmptyUtil.isEmpty(dataEntity)){
            return;
        }
        //1.检测体系下对应是否存在【在途】上报
        Set<Long> systemIdSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(
                dy -> dy.getDynamicObject("bodysys")
        ).filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet());
        Set<Long> reportTypeSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(
                dy -> dy.getDynamicObjectCollection("sumreporttype")
        ).flatMap(Collection::stream).map(dy -> dy.getDynamicObject("fbasedataid")
        ).filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet());

        String reportTypeProp = String.join(".", "reportperiod", "reporttype");
        String selectFields = String.join(",", "id", "reportperiod", "bodysys");
        // The filter on planstatus keeps only reports that are not effective, so effective reports
        // never block disabling.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", selectFields,
                new QFilter[]{
                        new QFilter("bodysys", "in", systemIdSet)
                                .and(reportTypeProp, "in", reportTypeSet)
                                .and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue())
                                .and("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue())
                });
        // When no such report exists for any pair, every setting passes.
        if (EmptyUtil.isEmpty(load)){
            return;
        }
        //在途的上报编制单据
        Map<Object,List<DynamicObject>> reportTypeMap = Arrays.stream(load).collect(Collectors.groupingBy(
                dy -> Arrays.asList(dy.getDynamicObject("bodysys").getPkValue(),
                        dy.getDynamicObject("reportperiod").getDynamicObject("reporttype").getPkValue()),
                Collectors.mapping(dy -> dy.getDynamicObject("reportperiod"), Collectors.toList())));

        //检查配置的编制类型是否存在在途的汇总编制上报单据
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("sumreporttype");
            DynamicObject bodySys = entity.getDynamicObject("bodysys");
            // A missing body system gives a key with a null system element, which matches none of
            // the loaded reports, since each of those passed the system filter.
            Object systemPk = bodySys == null ? null : bodySys.getPkValue();
            for (DynamicObject reportType : dynamicObjectCollection) {
                DynamicObject dynamicObject = reportType.getDynamicObject("fbasedataid");
                if (EmptyUtil.isEmpty(dynamicObject)){
                    continue;
                }
                Object pkValue = Arrays.asList(systemPk, dynamicObject.getPkValue());
                if (!reportTypeMap.containsKey(pkValue)){
                    continue;
                }
                //当前报表类型已经产生在途单据，则加入错误集合
                List<DynamicObject> dynamicObjectList = reportTypeMap.get(pkValue);
                if (EmptyUtil.isNoEmpty(dynamicObjectList)){
                    DynamicObject period = dynamicObjectList.get(0);
                    addErrorMessage(
                            extendedDataEntity,
                            String.format(
                                    ResManager.loadKDString("禁用失败，当前体系下对应编报类型【%1$s】/【%2$s】正处于上报流程中，"
                                                    + "存在在途单据，暂不允许禁用处理，请确认。",
                                            "SummaryConfigDisableValidator_0", "tmc-fpm-business"),
                                    period.getDynamicObject("reporttype").getString("name"),
                                        period.getString("name")
                            ));
                    //只要一个不通过，跳过当前单据的其余编制类型
                    break;
                }

            }
        }
    }
}

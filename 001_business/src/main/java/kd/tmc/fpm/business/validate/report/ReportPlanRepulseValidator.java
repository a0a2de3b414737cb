/*
 * Checks that a single report document may be sent back to a lower reporting org. It requires
 * exactly one selected document and that it be a main table, and throws otherwise. It then loads
 * the org dimension and collects the ids of the reporting org's parent members. Next it looks for
 * summary processing documents of those parents, in the same body system and period, that have
 * left the staged status. If any exist, it adds an error to the bill instead of throwing.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.BillStatusEnum;

/**
 * @description: 计划单据打回处理校验器
 */
public class ReportPlanRepulseValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields read below, including bodysys and reportperiod, which feed the query filter.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("planstatus");
        selector.add("template");
        selector.add("reportorg");
        selector.add("bodysys");
        selector.add("reportperiod");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //判断是否选中多条数据
        ExtendedDataEntity extendedDataEntity = dataEntity[0];
        if (dataEntity.length > 1) {
            throw new KDBizException(ResManager.loadKDString("请勾选一条记录进行操作", "ReportPlanRepulseValidator_0", "tmc-fpm-business", new Object[0]));
        } else {
            //校验是否为主表单据
            if (!extendedDataEntity.getDataEntity().getBoolean("template.ismaintable")) {
                // Sub tables are rejected here, before any dimension or database access.
                throw new KDBizException(ResManager.loadKDString("操作失败，请针对计划状态=【上报中】的下级主体的主表单据进行打回处理", "ReportPlanRepulseValidator_1", "tmc-fpm-business", new Object[0]));
            } else {
                //获取当前所选单据编报组织的上级组织
                DynamicObject data = extendedDataEntity.getDataEntity();
                DimensionRepository dimensionRepository = new DimensionRepository();
                // The org dimension is loaded by the dimension id of the bill's reporting org.
                Dimension dimension = dimensionRepository.loadDimension(Long.valueOf(data.getLong("reportorg.dimension.id")), DimensionType.ORG);
                if (dimension != null && data != null) {
                    // The reporting org's member is found in that dimension, and the ids of all
                    // its parents become the org filter set.
                    DimMember dimMemberByDimId = dimension.getDimMemberByDimId(DimMember.class, Long.valueOf(data.getLong("reportorg.id")));
                    Set<Long> collect = dimMemberByDimId.getAllParentMember().stream().map((e) -> {
                        return e.getId();
                    }).collect(Collectors.toSet());
                    //获取上级组织非暂存状态的汇总处理单据
                    QFilter qFilter = new QFilter("bodysys", "=", data.getLong("bodysys.id"));
                    qFilter.and(new QFilter("reportplantype", "=", "sumplan"));
                    // Staged summary documents do not block the send-back; any other billstatus
                    // does.
                    qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.STAGE.getCode()));
                    // The period is matched by the primary key of the bill's reportperiod object.
                    qFilter.and(new QFilter("reportperiod", "=", data.getDynamicObject("reportperiod").getPkValue()));
                    qFilter.and(new QFilter("reportorg", "in", collect));
                    DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report_process", "id,reportplantype,reportorg,reportperiod", qFilter.toArray());
                    // If no summary document matches, no parent has moved past staging, so the
                    // bill passes with no message.
                    if (!data.getBoolean("template.ismaintable") || ids.length == 0) {
                        return;
                    }
                    //组织  名称集合
                    Set<String> org = Arrays.stream(ids).map((e)->{return e.getString("reportorg.name");}).collect(Collectors.toSet());
                    // The distinct parent org names are joined with "、". The period name is taken
                    // from the first row, which shares the bill's period because of the filter
                    // above.
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，该单据编报主体对应上级汇总节点 %1$s %2$s 汇总处理单据非暂存状态，暂不允许进行打回处理，请确认。",
                            "ReportPlanRepulseValidator_2", "tmc-fpm-business", new Object[0]), String.join("、", org), ids[0].getString("reportperiod.name")));
                }
            }
        }
    }
}

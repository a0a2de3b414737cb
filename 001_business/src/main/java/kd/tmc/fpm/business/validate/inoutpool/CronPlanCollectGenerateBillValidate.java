/*
 * Checks the operation variables that a scheduled plan-collection run uses to generate bills. The
 * day-range variable is checked first, then the template-id variable. The template-id variable is
 * shared with later steps through the OperateOption: when no ids were passed, it is filled in with
 * the ids of the enabled templates in this batch. Most failures add the same error to every entity
 * in the batch, because the variables apply to the whole operation. The exception is the
 * per-template enabled check, which only flags the entities it finds.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 收支计划定时归集配置 - 生成单据校验器
 */
public class CronPlanCollectGenerateBillValidate extends AbstractTmcBizOppValidator {

    private static final Log LOGGER = LogFactory.getLog(CronPlanCollectGenerateBillValidate.class);

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 校验生成固定收支的日期范围参数是否合法
        OperateOption option = getOption();
        // The day range arrives as a string variable on the operation, not as a field on each
        // entity.
        String generateOracleNumDays = option.getVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS");
        if (StringUtils.isEmpty(generateOracleNumDays)) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("传入生成固定收支的日期范围不能为空", "CronPlanCollectGenerateBillValidate_0", "tmc-fpm-business"));
            }
            // Without a day range the remaining checks are skipped. Each entity has already
            // received one error.
            return;
        }

        // 校验范围是否是大于零的正整数
        try {
            int oracleNumDays = Integer.parseInt(generateOracleNumDays);
            // Accepted values run from 1 to 998. For example, "0" and "999" are both flagged,
            // while "30" passes. This branch does not return, so the template-id checks still run.
            if (oracleNumDays < 1 || oracleNumDays > 998) {
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("传入生成固定收支的日期范围必须为（0-999）整数", "CronPlanCollectGenerateBillValidate_1", "tmc-fpm-business"));
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("传入生成固定收支的日期范围必须为整数", "CronPlanCollectGenerateBillValidate_2", "tmc-fpm-business"));
            }
            // A value that is not an integer, such as "7d", stops validation here after every
            // entity gets the error.
            return;
        }

        // 如果没有传入生成固定收支单据的模板id，则默认为开启的模板
        // 否则校验传入单据id参数是否合法
        String templateBillNoStr = option.getVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID");
        // When no template ids were passed, the batch's own records become the templates. Only
        // those whose "enable" flag is set are kept.
        if (StringUtils.isEmpty(templateBillNoStr)) {
            String selectorItems = String.join(",", "id", "enable");
            QFilter qFilter = new QFilter("id", "in", Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet()));
            // The records are reloaded by primary key so that the current "enable" value is read
            // from storage.
            DynamicObject[] dyArr = TmcDataServiceHelper.load("fpm_cronplanmaintain", selectorItems, new QFilter[]{qFilter});
            //可用的模版编号id
            String templateId = Arrays.stream(dyArr).filter(dy -> dy.getBoolean("enable")).map(DataEntityBase::getPkValue).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.joining(","));
            // The joined id string is written back into the option so that later steps receive an
            // explicit template list. For example, with batch ids 11 and 12 where only 11 is
            // enabled, the value becomes "11".
            option.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateId);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                String billNo = extendedDataEntity.getBillNo();
                // Membership is tested on the string form of the primary key. If no template is
                // enabled, the joined string is empty and splits to one empty element, so every
                // entity is flagged with its bill number.
                if (!Arrays.asList(templateId.split(",")).contains(String.valueOf(extendedDataEntity.getBillPkId()))) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("模板:%1$s不可用", "CronPlanCollectGenerateBillValidate_3", "tmc-fpm-business"), billNo));
                }
            }
        } else {
            String[] billNoIdStrArr = templateBillNoStr.split(",");
            try {
                // The parsed list is discarded; parsing only checks the format. Long.valueOf does
                // not trim, so "11, 12" fails because of the space.
                Arrays.stream(billNoIdStrArr).map(Long::valueOf).collect(Collectors.toList());
            } catch (Exception e) {
                LOGGER.error(e);
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("传入生成固定收支的模板id必须为以逗号分隔的整型字符串", "CronPlanCollectGenerateBillValidate_4", "tmc-fpm-business"));
                }
            }
        }
    }
}

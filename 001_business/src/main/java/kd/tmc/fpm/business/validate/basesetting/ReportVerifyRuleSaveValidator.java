/*
 * Validates a verification rule on save by running four checks per entity in a fixed order. The
 * plan subject must be covered, the report-type selection must fit the check type, the dimension
 * member tab must not be empty, and the tab must contain an organization dimension row. The first
 * failing check adds its message and stops the whole loop. The subject check first reads two JSON
 * tag fields into ReportVerifyRuleDimension lists and falls back to the entryentity rows when
 * those do not settle it.
 */
package kd.tmc.fpm.business.validate.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>表中核算项校验规则保存校验器
 *
 */
public class ReportVerifyRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntityArr) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (!handleCheckDimensionContainSubject(dataEntity)) {

                addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("保存失败，校验项配置中应含所需校验的计划科目，或者在适用维度成员范围中配置计划科目的范围。请确认后再操作", "ReportVerifyRuleSaveValidator_0", "tmc-fpm-business", new Object[0]));
                // Ending the loop here means the remaining entities in the batch get no messages
                // once one fails.
                break;
            }


            if (!handleCheckReportType(dataEntity)) {
                addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("保存失败，当前校验类型为表间数据校验，适用编报类型不支持多选。请确认后再操作", "ReportVerifyRuleSaveValidator_1", "tmc-fpm-business", new Object[0]));
                break;
            }

            // This is read only after both helper checks pass; the helpers read the tab or other
            // fields on their own.
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                // 维度成员不可以为空

                addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("保存失败，维度成员适用范围不可以为空。请确认后再操作", "ReportVerifyRuleSaveValidator_2", "tmc-fpm-business", new Object[0]));

                break;
            }

            // Rows whose dimension is null are passed over, and a single row whose dimension
            // number equals the org enum's number is enough.
            boolean hasOrg = entryEntity.stream().map(item -> item.getDynamicObject("dimension")).anyMatch(item -> Objects.nonNull(item) && DimsionEnums.ORG.getNumber().equals(item.get("number")));

            if (!hasOrg) {
                addErrorMessage(
                        extendedDataEntity,
                        ResManager.loadKDString("保存失败，维度成员适用范围不可以缺少编报主体。请确认后再操作", "ReportVerifyRuleSaveValidator_3", "tmc-fpm-business", new Object[0]));
                break;
            }
        }
    }

    /**
     * 表中核算项校验适用范围维度成员来源于计划科目，范围为计划科目，校验项数据来源于表中核算项字段，
     * 并且核算项为计划科目
     * @param dataEntity dynamicObject 表中核算项实体
     * @return 校验结果
     */
    private boolean handleCheckDimensionContainSubject(DynamicObject dataEntity) {

        // This is set true only when the check-item JSON names the subject dimension.
        boolean checkDimension = false;

        // 用于校验核算项
        boolean checkedDimension = false;

        // This JSON array lists the dimensions being verified; null or empty text leaves
        // checkedDimension false.
        String checkedDimensionJson = (String) dataEntity.get("checkeddimensionvalue_tag");

        if (StringUtils.isNotEmpty(checkedDimensionJson)) {

            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(checkedDimensionJson, ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {

                // Dimensions are compared by name against the subject enum's name, unlike the tab
                // checks below, which compare numbers.
                checkedDimension = reportVerifyRuleDimensionParams.stream()
                        .map(ReportVerifyRuleDimension::getDimensionName)
                        .anyMatch(item -> item.equals(DimsionEnums.SUBJECT.getName()));
            }
        }

        String checkDimensionJson = (String) dataEntity.get("checkdimensionvalue_tag");
        if (StringUtils.isNotEmpty(checkDimensionJson)) {

            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(checkDimensionJson, ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {

                checkDimension = reportVerifyRuleDimensionParams.stream()
                                    .map(ReportVerifyRuleDimension::getDimensionName)
                                    .anyMatch(item -> item.equals(DimsionEnums.SUBJECT.getName()));
            }
        }



        // When both JSON lists name the subject dimension, the tab is not consulted at all.
        boolean result = checkDimension && checkedDimension;
        if (result) {
            return true;
        }


        DynamicObjectCollection dimList = dataEntity.getDynamicObjectCollection("entryentity");
        // On the fallback path, a tab with no rows gives no subject range, so the check fails.
        if (CollectionUtils.isEmpty(dimList)) {
            return false;
        }

        // 标签页中是否存在维度为计划科目的数据
        result = dimList.stream()
                .map(item -> item.getDynamicObject("dimension"))
                .anyMatch(item -> Objects.nonNull(item) && DimsionEnums.SUBJECT.getNumber().equals(item.get("number")));

        if (!result) {
            return false;
        }

        // result ends as the answer for the last subject row: if two subject rows exist and only
        // the first has members, the check fails.
        for (DynamicObject entry : dimList) {
            DynamicObject dynamicObject = entry.getDynamicObject("dimension");
            if (Objects.nonNull(dynamicObject)
                    && DimsionEnums.SUBJECT.getNumber().equals(dynamicObject.get("number"))) {
                result = !CollectionUtils.isEmpty(entry.getDynamicObjectCollection("mulmembers"));
            }
        }


        return result;
    }

    /**
     * 校验编报类型配置(表间数据校验，多选提示并阻止)
     * @param dataEntity dynamicObject
     * @return 校验结果
     */
    private boolean handleCheckReportType(DynamicObject dataEntity) {

        // 获取用户选择的校验类型
        ReportVerifyCheckTypeEnum checkType = ReportVerifyCheckTypeEnum.getByCode(dataEntity.getString("checktype"));

        // 获取编报类型
        DynamicObjectCollection reportType = dataEntity.getDynamicObjectCollection("reporttype");

        // 表间不允许多选
        if (Objects.nonNull(checkType) && ReportVerifyCheckTypeEnum.BETWEEN_TABLE == checkType) {

            // Between-table checks allow zero or one report type, so two selected types fail; any
            // other or unrecognised check type passes.
            return reportType.size() <= 1;
        }

        return true;
    }
}

/*
 * Checks a body system before save: first its applicable report type entries through
 * reportTypeValidator, then, only if those pass, that the system name has no leading or trailing
 * whitespace. It takes the data entity at index 0 of the array. reportTypeValidator returns FALSE
 * at the first failing rule, so at most one report type error is raised per save, and the name
 * check runs only after every report type rule has passed.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 预算体系保存校验器
 *
 */
public class BodySysMangeSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the entry collection, the name and the entry fields read below, so they are present on
     * the loaded entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applyrereportentry");
        selector.add("name");
        selector.add("applyrereportentry.rerporttype");
        selector.add("applyrereportentry.rereporttypestatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntitys) throws KDBizException {
        ExtendedDataEntity extendedDataEntity = extendedDataEntitys[0];
        DynamicObject dyObj = extendedDataEntity.getDataEntity();
        /**
         * 1、校验是否适用编报类型是否全为禁用
         * 2、校验适用编报类型-是否滚动是否选择，是滚动是否填写相关的滚动期数信息
         * 3、汇总编报与个体编报的编报类型校验
         */
        DynamicObjectCollection reReportTypeColl = dyObj.getDynamicObjectCollection("applyrereportentry");
        if(!reportTypeValidator(extendedDataEntity, reReportTypeColl)){
            return;
        }
        String systemName = dyObj.getString("name");
        // 名称前后是否有空格校验
        Pattern pattern = Pattern.compile("^\\s.*|.*\\s$");
        Matcher matcher =  pattern.matcher(systemName);
        if(matcher.matches()){
            addMessage(extendedDataEntity, ResManager.loadKDString("体系名称前后不允许有空格，请确认。", "BodySysMangeSaveValidator_0", "tmc-fpm-business"));
        }
    }

    /**
     * 适用编报类型校验逻辑
     */
    private Boolean reportTypeValidator(ExtendedDataEntity extendedDataEntity,
                                     DynamicObjectCollection reReportTypeColl){
        Boolean isOnlyOneOpen = Boolean.FALSE;
        // 校验是否适用编报类型是否全为禁用
        for (DynamicObject reportType : reReportTypeColl) {
            DynamicObject reReportType = reportType.getDynamicObject("rerporttype");
            // 状态为开启，且编报类型的基础资料启用状态为禁用时
            if("enable".equals(reportType.get("rereporttypestatus")) && !reReportType.getBoolean("enable")){
                addMessage(extendedDataEntity, String.format(ResManager.loadKDString("体系所引用的编报类型%1$s已禁用。", "BodySysMangeSaveValidator_1","tmc-fpm-business"),
                                reReportType.getString("name")), ErrorLevel.Error);
                return Boolean.FALSE;
            }
            // 2、校验适用编报类型-是否滚动是否选择，是滚动是否填写相关的滚动期数信息
            if(reportType.getBoolean("isroll")){
                Object rollNumber = reportType.get("rollnumber");
                // A stored zero that is not an Integer is not caught here, but it then fails the
                // range check below, since 0 is less than 2.
                if(rollNumber == null || Integer.valueOf(0).equals(rollNumber)){
                    addMessage(extendedDataEntity, ResManager.loadKDString("开启是否滚动时滚动期数必录。", "BodySysMangeSaveValidator_2", "tmc-fpm-business"),
                            ErrorLevel.Error);
                    return Boolean.FALSE;
                }
                // Parsing goes through toString, so any stored numeric type is accepted as long as
                // its text is an integer.
                Integer rollNum = Integer.valueOf(rollNumber.toString());
                // 滚动期数超出取数范围
                if(rollNum > 12 || rollNum < 2){
                    addMessage(extendedDataEntity, ResManager.loadKDString("滚动期数超出取数范围[2,12]。", "BodySysMangeSaveValidator_3", "tmc-fpm-business"),
                            ErrorLevel.Error);
                    return Boolean.FALSE;
                }
            }
            // 1、校验是否适用编报类型是否全为禁用 校验规则准备
            if("enable".equals(reportType.get("rereporttypestatus"))){
                isOnlyOneOpen = Boolean.TRUE;
            }
        }

        // 1、校验是否适用编报类型是否全为禁用校验
        if(!isOnlyOneOpen){
            addMessage(extendedDataEntity, ResManager.loadKDString("体系项下适用编报类型不可全为禁用，请至少启用一个编报类型。",
                    "BodySysMangeSaveValidator_4", "tmc-fpm-business"), ErrorLevel.Error);
            return Boolean.FALSE;
        }

        // 已禁用的编报类型校验
        List<DynamicObject> disableReportTypeList = reReportTypeColl.stream()
                .filter(e -> "disable".equals(e.get("rereporttypestatus"))).collect(Collectors.toList());
        // Disabled entries are handed to ModelHelper with the system's primary key. When the left
        // part of its result is false the save stops here without this class adding a message.
        if(!ModelHelper.reReportTypeDisableValidator(
                extendedDataEntity.getDataEntity().getPkValue(), disableReportTypeList).getLeft()){
            return Boolean.FALSE;
        }

        // 汇总编报
        List<DynamicObject> sumOpenList = reReportTypeColl.stream().filter(e -> e.getBoolean("issumreport"))
                .collect(Collectors.toList());
        if(!ModelHelper.reReportTypeOpenValidator(sumOpenList)){
            return Boolean.FALSE;
        }

        // 个体编报
        List<DynamicObject> sumCloseList = reReportTypeColl.stream().filter(e -> !e.getBoolean("issumreport"))
                .collect(Collectors.toList());
        if(!ModelHelper.reReportTypeOpenValidator(sumCloseList)){
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

}

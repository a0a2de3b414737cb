/*
 * Evaluates a CRCondition against one source bill by building its full formula from the bill's
 * entity metadata and running it through FormulaGetHandle with the supplied field-property map.
 * Missing inputs throw, while evaluation failures are reported as a returned message string rather
 * than an exception.
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 表达式解析的实现 <br/>
 *
 */
public class FormulaExpressParseServiceImpl implements ICondiExpressParse<CRCondition> {

    private static final Log logger = LogFactory.getLog(FormulaExpressParseServiceImpl.class);

    /**
     * Field-name to property map given to GetVchFldValue; it must be non-empty, as parse checks on
     * every call.
     */
    private Map<String, DynamicProperty> fldProperties;

    public FormulaExpressParseServiceImpl(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    @Override
    public Object parse(DynamicObject sourceBill, CRCondition condition) {
        if (sourceBill == null) {
            throw new RuntimeException(ResManager.loadKDString("执行表达式解析的源单为空", "FormulaExpressParseServiceImpl_0", "tmc-fpm-business", new Object[0]));
        }
        if (condition == null) {
            throw new RuntimeException(ResManager.loadKDString("执行表达式的解析表达式条件为空", "FormulaExpressParseServiceImpl_1", "tmc-fpm-business", new Object[0]));
        }
        if (fldProperties == null || fldProperties.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("源单字段匹配关系Map集合为空", "FormulaExpressParseServiceImpl_2", "tmc-fpm-business", new Object[0]));
        }
        Object value = null;
        // 适用条件公式获取
        String billNo = sourceBill.getDataEntityType().getName();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNo);
        String filterStr = condition.buildFullFormula(mainEntityType);
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(mainEntityType);
        // Three result kinds reach the caller: the formula value (default Boolean.FALSE), an error
        // message string when evaluation throws, or an empty string when the condition builds no
        // formula.
        if (!StringUtils.isEmpty(filterStr)) {
            try {
                FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext, filterStr, Boolean.FALSE);
                value = basebillFilterHandle.GetVchFldValue(fldProperties, sourceBill, null);
            } catch (Exception e) {
                // The message joins the localized hint, the condition's expression and the stack
                // trace, and is logged as well as returned.
                value = String.format("%s%s => %s", ResManager.loadKDString("请检查表达式是否错误：", "FormulaExpressParseServiceImpl_3", "tmc-fpm-business", new Object[0]), condition.getExpression(), ExceptionUtils.getStackTrace(e));
                logger.error(value.toString());
            }
        } else {
            value = "";
        }
        return value;
    }
}

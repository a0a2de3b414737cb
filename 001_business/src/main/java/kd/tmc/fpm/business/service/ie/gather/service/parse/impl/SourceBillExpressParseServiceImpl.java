/*
 * Reads one property value from a source bill by name, after checking that the first dotted
 * segment exists on the bill's entity.
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;

/**
 * 根据表达式直接的 属性名称获取源单参数<br/>
 *
 */
public class SourceBillExpressParseServiceImpl implements ICondiExpressParse<String> {

    @Override
    public Object parse(DynamicObject sourceBill, String prop) {
        // 获取源单的实体元数据
        String billNumber = sourceBill.getDataEntityType().getName();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
        // For a path such as "org.name" only "org" is looked up in metadata; the full string is
        // still used for the read.
        String[] splitProps = prop.split("\\."); // 取最外层的字段名校验属性是否存在
        IDataEntityProperty property = mainEntityType.findProperty(splitProps[0]);
        if (property == null) {
            // The message names the bill entity and the full property path requested.
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s 单据没有找到 %2$s 的属性", "SourceBillExpressParseServiceImpl_0", "tmc-fpm-business", new Object[0]), billNumber, prop));
        }
        // 按完整的属性名称从源单取值
        return sourceBill.get(prop);
    }
}

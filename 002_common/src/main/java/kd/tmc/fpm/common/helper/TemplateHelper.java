/*
 * Looks up an enabled statistic-use template that is flagged as the default query template for a
 * model, excluding one given template id.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

public class TemplateHelper {

    /**
     * @Description:获取默认模板（根据systemId，排除templateId）
     */
    public static DynamicObject getDefaultTemplateExist(Object systemId, Object templateId){
        String fields = String.join(","
                ,"id"
                ,"name"
                ,"number");
        // Matches on the model field with systemId, so it searches within that system's templates.
        QFilter qFilter = new QFilter("model","=",systemId);
        qFilter.and("templateuses","=", TemplateUsesEnum.STATISTIC.getValue());
        qFilter.and("dfquerytpl","=", "1");
        qFilter.and("enable","=", "1");
        qFilter.and("id","!=", templateId);

        DynamicObjectCollection query = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
        // With no sort given, returns whichever matching row comes first (id, name, number only);
        // returns null when none match.
        if (query != null && !query.isEmpty()){
            return query.get(0);
        }
        return null;
    }
}

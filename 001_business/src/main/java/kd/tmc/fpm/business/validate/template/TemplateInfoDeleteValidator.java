/*
 * Rejects deletion of a disabled statistical-analysis template while other fpm_template records
 * still point to it through statanalysistemplate. validate narrows the batch to analysis-use
 * templates whose enable value is "0" and runs one query for templates referencing any of those
 * ids. It groups the referencing template names per referenced id, then adds an error to each
 * batch entity whose key is in that map.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板表删除校验器
 */
public class TemplateInfoDeleteValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the inherited field list so id, template use and name are loaded onto each data
     * entity before validate reads them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("id");
        selectors.add("templateuses"); //模板用途
        selectors.add("name"); //模板名称

        return selectors;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        List<Long> ids = Arrays.stream(extendedDataEntities)
                .filter(item -> TemplateUsesEnum.ANALYSIS.getValue().equals(item.getDataEntity().getString("templateuses")))
                .filter(item -> "0".equals(item.getDataEntity().getString("enable")))
                .map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // With no disabled analysis template in the batch there is nothing to look up, so the
        // query is skipped.
        if (CollectionUtils.isEmpty(ids)) return;

        //查询编制模板参数 通过统计分析模板
        String statTemplate = String.join(".", "statanalysistemplate", "fbasedataid", "id");
        QFilter qFilter = new QFilter(statTemplate, "in", ids);
        //编制信息（统计分析模板：关联编制模板）
        Map<Long, String> relateMap = new HashMap<>();
        String fields = String.join(",", "id", "name", statTemplate);
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
        // Names are joined per referenced id. For example, templates A and B both referencing id
        // 10 give 10 → "【A】、【B】", which fills the %2$s slot of the message.
        query.forEach(dy -> {
            Long accId = dy.getLong(statTemplate);
            String mainTplName = dy.getString("name");
            if (relateMap.containsKey(accId)) {
                String names = relateMap.get(accId);
                names += "、【" + mainTplName + "】";
                relateMap.put(accId, names);
            } else {
                relateMap.put(accId, "【" + mainTplName + "】");
            }
        });

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long id = (Long) dataEntity.getPkValue();
            String name = dataEntity.getString("name");
            // relateMap keys come only from the filtered ids, so entities that failed the earlier
            // filter never get this error.
            if (relateMap.containsKey(id)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("删除失败，请先解除当前模板【%1$s】与汇总编制模板%2$s的关联引用关系后再操作。", "TemplateInfoDeleteValidator_0", "tmc-fpm-business", new Object[0]), name, relateMap.get(id)));
            }
        }
    }
}

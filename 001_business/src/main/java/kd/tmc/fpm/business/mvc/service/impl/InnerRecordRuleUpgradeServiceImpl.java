/*
 * Copies each internal offset rule's header difference-processing mode onto every one of its rule
 * entries and sets their accurate-match flag to false. The changed rules are then saved in one
 * batch. Every rule's id is loaded with a match-all filter, and the full rules are reloaded by
 * primary key. Rules with an empty header mode are left untouched and unsaved.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

public class InnerRecordRuleUpgradeServiceImpl implements IUpgradeService {

    @Override
    public void updateData() {
        // The filter matches all rules, and only ids are needed here.
        DynamicObject[] offsetRuleDys = BusinessDataServiceHelper.load("fpm_internalcancelrule",
                "id",  new QFilter[]{new QFilter("1", "=", 1)});
        if (EmptyUtil.isNoEmpty(offsetRuleDys)) {
            Set<Long> ids = Arrays.stream(offsetRuleDys)
                    .map(o -> Long.valueOf(o.getPkValue().toString())).collect(Collectors.toSet());
            // 按主键加载完整数据
            offsetRuleDys = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_internalcancelrule"));
            List<DynamicObject> waitSaveDatas = new ArrayList<>(offsetRuleDys.length);
            for (DynamicObject offsetRuleDy : offsetRuleDys) {
                // 将表头的差额处理方式下发到每条规则分录
                String mode = offsetRuleDy.getString("diffprocessmode");
                // A rule with an empty mode keeps its entries as they are and is not saved.
                if (EmptyUtil.isNoEmpty(mode)) {
                    DynamicObjectCollection ruleItems = offsetRuleDy.getDynamicObjectCollection("entryentity");
                    for (DynamicObject ruleItem : ruleItems) {
                        ruleItem.set("entry_diff_process_mode", mode);
                        // Accurate matching is switched off on every entry of a rule whose mode is
                        // copied.
                        ruleItem.set("entry_accurate_match_mode", Boolean.FALSE);
                    }
                    waitSaveDatas.add(offsetRuleDy);
                }
            }
            if (EmptyUtil.isNoEmpty(waitSaveDatas)) {
                SaveServiceHelper.save(waitSaveDatas.toArray(new DynamicObject[0]));
            }
        }
    }

}

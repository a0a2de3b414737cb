/*
 * When templates are deleted, detaches each non-main (sub) template among them from the main
 * templates that reference it. Main templates are found by a query on subjecttentry.subtemplate
 * and then reloaded in full. For each deleted sub template, the matching subject entries lose
 * their sub template and fall back to manual input. The main template's subtemplatecount is then
 * recomputed and the main templates are saved.
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * 模板删除子模板后，清除主模板中，子科目对应的子模板信息
 */
public class TemplateInfoDeleteService extends AbstractTmcBizOppService {
    /**
     * Adds ismaintable to the loaded fields, since process splits the templates by it.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Only sub templates (ismaintable false) are handled; deleting a main template changes no
        // other template here.
        List<DynamicObject> subTableList =
                Arrays.stream(dynamicObjects).filter(item -> !item.getBoolean("ismaintable")).collect(Collectors.toList());
        List<Object> subTableIdList = subTableList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        List<Object> qFilterList = new ArrayList<>(1);
        QFilter qFilter = new QFilter("subjecttentry.subtemplate", "in", subTableIdList);
        qFilterList.add(qFilter);
        // The first query returns ids only; the second load fetches the full main templates with
        // their subject entries so they can be edited and saved.
        DynamicObject[] mainTableArr =
                TmcDataServiceHelper.load("fpm_template", "id", qFilterList.toArray(new QFilter[0]));
        List<Object> mainTableIdList =
                Arrays.stream(mainTableArr).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        mainTableArr =
                TmcDataServiceHelper.load(mainTableIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));

        for (DynamicObject dy : dynamicObjects) {
            Object pkValue = dy.getPkValue();
            if (!dy.getBoolean("ismaintable")) {
                // Main templates whose subject entries reference this sub template's id; entries
                // with no sub template are skipped before subtemplate.id is read.
                List<DynamicObject> mainTableList =
                        Arrays.stream(mainTableArr).filter((item) -> ((List)item.getDynamicObjectCollection("subjecttentry").stream().
                                filter((subjectItem) -> subjectItem.get("subtemplate") != null).
                                map((subjectItem) -> subjectItem.getLong("subtemplate.id")).collect(Collectors.toList())).contains(pkValue)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(mainTableList)) {
                    for (DynamicObject mainTable : mainTableList) {
                        DynamicObjectCollection subjectColl = mainTable.getDynamicObjectCollection("subjecttentry");
                        List<DynamicObject> currSubSubjectList =
                                (List)subjectColl.stream().filter((item) -> item.get("subtemplate") != null).
                                        filter((item) -> pkValue.equals(item.getLong("subtemplate.id"))).collect(Collectors.toList());

                        // Each matching entry loses its sub template and its reportways is set to
                        // the manual input value.
                        for (DynamicObject currSubSubject : currSubSubjectList) {
                            currSubSubject.set("subtemplate", null);
                            currSubSubject.set("reportways", WaysEnum.MANUAL_INPUT.getValue());
                        }

                        // Example: entries pointing to sub templates A, A and B; once A is
                        // deleted, both A entries are cleared and the distinct remaining set {B}
                        // gives a subtemplatecount of 1.
                        Set<Long> templateIdList =
                                (Set)subjectColl.stream().filter((item) -> item.get("subtemplate") != null).map((item) ->
                                        item.getLong("subtemplate.id")).collect(Collectors.toSet());
                        mainTable.set("subtemplatecount", templateIdList.size());
                    }

                    // The main templates come from the shared mainTableArr, so when several
                    // deleted sub templates hit the same main template, its changes accumulate and
                    // it is saved once per deleted sub template.
                    SaveServiceHelper.save(mainTableList.toArray(new DynamicObject[0]));
                }
            }
        }

    }
}

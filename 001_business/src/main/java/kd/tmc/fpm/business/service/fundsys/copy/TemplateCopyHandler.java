/*
 * Runs as one step of the copy chain after the dimension, member, detail field and
 * dimension-member map handlers, whose id maps it uses in the first pass. Template-to-template
 * links wait for the second pass because getNewReference loads the referenced copy from storage,
 * and that copy exists only after the batch save. The id map is registered between the two passes
 * because the second pass reads it back from the context.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * Copies the report templates of the old fund system in two passes: first save with pre-generated
 * ids and the dimension, member and detail field references rewired, then rewrite references
 * between templates (sub templates, analysis templates) to the copied ones. Old-to-new ids are
 * recorded under "fpm_template".
 */
public class TemplateCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS = new ArrayList<>(16);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_template",
                new QFilter[]{new QFilter(String.join(".", "model", "id"), "=", fundSysInfo.getOldId())}, null, -1);
        // With no templates an empty list is still registered, and the second pass is skipped.
        if (EmptyUtil.isEmpty(idList)) {
            context.setCopyBDInfoS("fpm_template", copyBDInfoS);
            return;
        }
        DynamicObject[] oldDataArr = TmcDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template"));
        DynamicObject bodySys = (DynamicObject) fundSysInfo.getNewObj();
        DynamicObject user = getCurrentUser();
        // One id is pre-generated for each old template, with newIds[i] belonging to
        // oldDataArr[i], so the mapping is known before anything is saved.
        long[] newIds = DB.genGlobalLongIds(oldDataArr.length);
        List<String> referenceTypes = Arrays.asList("fpm_dimension", "fpm_member", "fpm_detailplanfields", "fpm_dimensionmember");
        List<DynamicObject> saveList = new ArrayList<>(oldDataArr.length);
        for (int i = 0; i < oldDataArr.length; i++) {
            DynamicObject oldData = oldDataArr[i];
            DynamicObject newData = TmcDataServiceHelper.newDynamicObject("fpm_template");
            DynamicObjectUtil.copy(oldData, newData, new String[]{"id", "model", "createtime", "creator", "modifytime", "modifier", "masterid"});
            // The copy left out id, so the pre-generated id is set explicitly and becomes the
            // saved key.
            newData.set("id", newIds[i]);
            newData.set("model", bodySys);
            replaceReferences(newData, referenceTypes);
            newData.set("creator", user);
            newData.set("createtime", new Date());
            saveList.add(newData);

            BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
            copyBaseDataInfo.setOldId((Long) oldData.getPkValue());
            copyBaseDataInfo.setNewId(newIds[i]);
            copyBDInfoS.add(copyBaseDataInfo);
        }
        // All first-pass copies are saved in one batch, and the save result is not read.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        context.setCopyBDInfoS("fpm_template", copyBDInfoS);

        // 模板之间的引用（子表模板、分析模板等）替换为复制出的模板
        Object[] newIdArr = Arrays.stream(newIds).boxed().toArray();
        // Reloading from storage gives the saved templates, with their first-pass references, as
        // the base for the second pass.
        DynamicObject[] newTemplates = TmcDataServiceHelper.load(newIdArr, MetadataServiceHelper.getDataEntityType("fpm_template"));
        List<String> templateType = Arrays.asList("fpm_template");
        for (DynamicObject newTemplate : newTemplates) {
            // Only fpm_template is passed, so this pass rewires the links between templates and
            // the template ids inside text, and leaves the other references as the first pass set
            // them.
            replaceReferences(newTemplate, templateType);
        }
        // The reloaded templates are saved again, now carrying the new links.
        SaveServiceHelper.save(newTemplates);
    }
}

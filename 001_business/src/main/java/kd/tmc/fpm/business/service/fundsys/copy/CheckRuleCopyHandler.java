/*
 * Runs as one step of the copy chain: it loads every check rule bound to the old fund system and
 * saves each as a new rule bound to the copied system, with a fresh number, creator and creation
 * time. References are rewired only for types already registered in the context, so the dimension,
 * member, detail field and template handlers must run before it for those links to move.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * Copies the report check rules of the old fund system, rewiring dimensions, members and template
 * ranges (including the dimension JSON of the check and checked items) to the copied data, and
 * records old-to-new ids under "fpm_reportcheckrule".
 */
public class CheckRuleCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        // The first registration under fpm_bodysysmanage supplies both the old system id for the
        // query and the new system object to bind, so an earlier step must have registered it.
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS = new ArrayList<>(16);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_reportcheckrule",
                new QFilter[]{new QFilter(String.join(".", "bodysysmanage", "id"), "=", fundSysInfo.getOldId())}, null, -1);
        if (EmptyUtil.isNoEmpty(idList)) {
            DynamicObject[] oldDataArr = TmcDataServiceHelper.load(idList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_reportcheckrule"));
            DynamicObject bodySys = (DynamicObject) fundSysInfo.getNewObj();
            DynamicObject user = getCurrentUser();
            List<String> referenceTypes = Arrays.asList("fpm_dimension", "fpm_member", "fpm_detailplanfields", "fpm_template");
            for (DynamicObject oldData : oldDataArr) {
                DynamicObject newData = TmcDataServiceHelper.newDynamicObject("fpm_reportcheckrule");
                // The identity, system link, number, audit fields and masterid are left out so
                // that the copy gets its own values, which are set below.
                DynamicObjectUtil.copy(oldData, newData, new String[]{"id", "bodysysmanage", "number", "createtime", "creator", "modifytime", "modifier", "masterid"});
                newData.set("bodysysmanage", bodySys);
                replaceReferences(newData, referenceTypes);
                newData.set("creator", user);
                newData.set("createtime", new Date());
                // The number is generated only after the other fields are filled, because the code
                // rule is given the finished record.
                newData.set("number", CodeRuleHelper.generateNumber("fpm_reportcheckrule", newData, null, ""));
                // Each rule is saved on its own; an empty save result skips the registration, so
                // later readers of the map keep the old id for that rule.
                Object[] saveOp = SaveServiceHelper.save(new DynamicObject[]{newData});
                if (EmptyUtil.isEmpty(saveOp) || EmptyUtil.isEmpty(saveOp[0])) {
                    continue;
                }
                BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
                copyBaseDataInfo.setOldId((Long) oldData.getPkValue());
                copyBaseDataInfo.setNewId(((DynamicObject) saveOp[0]).getLong("id"));
                copyBDInfoS.add(copyBaseDataInfo);
            }
        }
        // The key is registered even when the list is empty, so any later handler reading it finds
        // nothing to rewire rather than a missing entry.
        context.setCopyBDInfoS("fpm_reportcheckrule", copyBDInfoS);
    }
}

/*
 * Runs as one step of the copy chain, copying each detail plan field of the old fund system into a
 * new record that is bound to the copied system, with the current user as creator. No references
 * inside the fields are rewired, so this step depends only on the fund system registration. It
 * must run before the dimension-member map, check rule and template handlers for their detail
 * field links to move.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * Copies the detail plan fields of the old fund system onto the new system and records old-to-new
 * ids under "fpm_detailplanfields" for the match rule and template handlers.
 */
public class DetailFieldsCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        // The copied fund system must already be registered; its first entry gives the old id to
        // query and the new object to bind.
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS = new ArrayList<>(16);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_detailplanfields",
                new QFilter[]{new QFilter(String.join(".", "bodysys", "id"), "=", fundSysInfo.getOldId())}, "sort", -1);
        if (EmptyUtil.isNoEmpty(idList)) {
            DynamicObject[] oldDataArr = TmcDataServiceHelper.load(idList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            DynamicObject bodySys = (DynamicObject) fundSysInfo.getNewObj();
            DynamicObject user = getCurrentUser();
            for (DynamicObject oldData : oldDataArr) {
                DynamicObject newData = TmcDataServiceHelper.newDynamicObject("fpm_detailplanfields");
                // Apart from the listed identity, system and audit fields, the new record takes
                // every field from the old one.
                DynamicObjectUtil.copy(oldData, newData, new String[]{"id", "bodysys", "createtime", "creator", "modifytime", "modifier", "masterid"});
                newData.set("bodysys", bodySys);
                newData.set("creator", user);
                newData.set("createtime", new Date());
                Object[] saveOp = SaveServiceHelper.save(new DynamicObject[]{newData});
                // 只登记保存成功的明细计划字段
                if (EmptyUtil.isEmpty(saveOp) || EmptyUtil.isEmpty(saveOp[0])) {
                    continue;
                }
                BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
                // The old primary key is cast to Long, so the entity's key must be a long id.
                copyBaseDataInfo.setOldId((Long) oldData.getPkValue());
                copyBaseDataInfo.setNewId(((DynamicObject) saveOp[0]).getLong("id"));
                copyBDInfoS.add(copyBaseDataInfo);
            }
        }
        // 即使没有数据也登记空列表，后续处理器按此key读取
        context.setCopyBDInfoS("fpm_detailplanfields", copyBDInfoS);
    }
}

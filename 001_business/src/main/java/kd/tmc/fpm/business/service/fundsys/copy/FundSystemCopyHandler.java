/*
 * Creates the new fund system record from the old one, which is the first step of the copy chain.
 * It copies every field except identity, number, name and audit data. The current user is set as
 * creator and managing creator, a number comes from the code rule, and the name gets a new version
 * suffix. After a successful save it writes the new id and object back into the shared context
 * entry that later handlers read, and it saves a fresh inspection configuration for the new
 * system.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.common.helper.InspectionConfigHelper;

public class FundSystemCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();
        DynamicObject bodysysmanage = BusinessDataServiceHelper.loadSingle(oldSystemId, "fpm_bodysysmanage");
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        DynamicObjectUtil.copy(bodysysmanage, newDyn, new String[] { "id", "number", "name", "createtime", "creator", "modifytime", "modifier", "creatormanage", "masterid" });
        newDyn.set("orgcontrol",newDyn.get("orgcontrol"));
        DynamicObject user = TmcDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        newDyn.set("creator", user);
        newDyn.set("creatormanage", user);
        newDyn.set("createtime", new Date());
        // 系统编码和名称
        newDyn.set("number", CodeRuleHelper.generateNumber("fpm_bodysysmanage", newDyn, null, ""));
        if (EmptyUtil.isNoEmpty(bodysysmanage.getString("name"))) {
            // Only the text before the first "V" is kept. For example, "Plan V1.0" gives the
            // prefix "Plan ", and if two systems match "Plan V%", the new name is "Plan V4.0" (2 +
            // 2). If the old name is empty, the name stays unset.
            String[] nameSplit = bodysysmanage.getString("name").split("V");
            DynamicObject[] sysColl = BusinessDataServiceHelper.load("fpm_bodysysmanage", "name",
                    new QFilter[]{new QFilter("name", "like", nameSplit[0] + "V%")});
            newDyn.set("name", nameSplit[0] + "V" + (sysColl.length + 2) + ".0");
        }
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});
        // The context is updated only when the save returns a record.
        if(EmptyUtil.isNoEmpty(save[0])){
            fundSysInfo.setNewId(((DynamicObject)save[0]).getLong("id"));
            // The context holds the in-memory object that was saved, and later handlers attach
            // copied records to it.
            fundSysInfo.setNewObj(newDyn);
            //初始化巡查配置
            List<DynamicObject> inspectionConfigList = InspectionConfigHelper.initData((DynamicObject)save[0]);
            // The inspection config rows are built from the saved system and stored through the
            // "save" operation.
            TmcOperateServiceHelper.execOperate("save", "fpm_inspection_config", inspectionConfigList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }
}

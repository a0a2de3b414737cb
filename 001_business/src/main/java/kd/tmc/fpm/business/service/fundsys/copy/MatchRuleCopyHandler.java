/*
 * Copies the enabled match rules of an old fund system into the new system that an earlier copy
 * step recorded in the shared context. It reads the old-to-new id lists that earlier handlers
 * stored under "fpm_bodysysmanage", "fpm_dimension", "fpm_detailplanfields" and
 * "fpm_dimensionmember", so those steps must run first. Each rule is cloned and its entry rows are
 * repointed at the new dimension, detail plan field and member records. It is then saved with a
 * fresh number under the new system, and the old-to-new rule ids are stored under "fpm_matchrule".
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

public class MatchRuleCopyHandler extends BaseDataCopyHandler {

    private static Log logger = LogFactory.getLog(MatchRuleCopyHandler.class);

    /**
     * Only the first "fpm_bodysysmanage" entry is read. Its old id selects the rules to copy, and
     * its new id becomes their bodysys.
     */
    @Override
    public void handler() {
        //先获取新的体系信息
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);

        //旧体系
        Long oldSystemId = fundSysInfo.getOldId();
        //new Info
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        //根据oldSystemId获取匹配规则
        DynamicObjectCollection dataColl = QueryServiceHelper.query(
                "fpm_matchrule",
                "id",
                new QFilter[]{new QFilter(String.join(".", "bodysys", "id"), "=", oldSystemId),
                        new QFilter("enable", "=", "1")});
        // With no enabled rules the loop is skipped, and an empty list is still written to the
        // context at the end.
        if (EmptyUtil.isNoEmpty(dataColl)) {
            List<Object> idList = dataColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            //根据id获取匹配规则
            DynamicObject[] oldDataArr = TmcDataServiceHelper.load(idList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
            //新的体系
            DynamicObject bodySys = TmcDataServiceHelper.loadSingle(fundSysInfo.getNewId(), "fpm_bodysysmanage");
            //新的维度管理
            List<BaseDataCopyContext.CopyBaseDataInfo> dimensions = context.getCopyBDInfoS("fpm_dimension");
            //新的维度管理-明细计划字段
            List<BaseDataCopyContext.CopyBaseDataInfo> detailPlanFields = context.getCopyBDInfoS("fpm_detailplanfields");
            //新的维度成员管理
            List<BaseDataCopyContext.CopyBaseDataInfo> dimensionMembers = context.getCopyBDInfoS("fpm_dimensionmember");

            //逐条复制匹配规则
            for (DynamicObject oldData : oldDataArr) {

                //新增并赋值
                DynamicObject newData = TmcDataServiceHelper.newDynamicObject("fpm_matchrule");
                // The excluded fields identify or audit the old record; bodysys, creator and
                // number are set again below. The entry rows processed next come from this copy,
                // so they start out holding the old references.
                DynamicObjectUtil.copy(oldData, newData, new String[]{"id", "bodysys", "number", "createtime", "creator", "modifytime", "modifier"});

                //解析并替换单据体中的业务数据
                DynamicObjectCollection entryEntity = newData.getDynamicObjectCollection("entryentity");

                // Each reference is found by a linear search of a context list on its old id. For
                // example, a row of type "fpm_dimension" whose entry_dimensiondetail id is 100
                // matches a dimension entry with old 100 and new 200, so dimension 200 is loaded
                // and set.
                for (DynamicObject entity : entryEntity) {
                    //维度类型
                    String dimensionDetailType = entity.getString("entry_dimensiontype");
                    // The type decides which list holds the referenced record: "fpm_dimension"
                    // uses the dimension list, and every other value, including null, uses the
                    // detail plan field list.
                    if ("fpm_dimension".equals(dimensionDetailType)) {
                        Optional<BaseDataCopyContext.CopyBaseDataInfo> dimesionOptional = dimensions.stream()
                                .filter(c -> c.getOldId().equals(entity.getLong(String.join(".", "entry_dimensiondetail", "id")))).findFirst();
                        // On a miss the row keeps the reference copied from the old rule. Because
                        // continue ends this row, its member mapping is not remapped either.
                        if (!dimesionOptional.isPresent()) {
                            logger.info("原维度管理[{}]获取不到新生成的维度管理", entity.getLong("id"));
                            continue;
                        }
                        DynamicObject newDimMember = TmcDataServiceHelper.loadSingle(dimesionOptional.get().getNewId(), "fpm_dimension");
                        entity.set("entry_dimensiondetail", newDimMember);
                    } else {
                        Optional<BaseDataCopyContext.CopyBaseDataInfo> dimesionDetailOptional = detailPlanFields.stream()
                                .filter(c -> c.getOldId().equals(entity.getLong(String.join(".", "entry_dimensiondetail", "id")))).findFirst();
                        if (!dimesionDetailOptional.isPresent()) {
                            logger.info("原明细计划字段[{}]获取不到新生成的明细计划字段", entity.getLong("id"));
                            continue;
                        }
                        DynamicObject newDimMember = TmcDataServiceHelper.loadSingle(dimesionDetailOptional.get().getNewId(), "fpm_detailplanfields");
                        entity.set("entry_dimensiondetail", newDimMember);
                    }
                    // The member mapping is remapped only after the detail reference was found. A
                    // miss here leaves entry_dimensionmembermap pointing at the old member.
                    Optional<BaseDataCopyContext.CopyBaseDataInfo> dimMemberOptional = dimensionMembers.stream()
                            .filter(c -> c.getOldId().equals(entity.getLong(String.join(".", "entry_dimensionmembermap", "id")))).findFirst();
                    if (!dimMemberOptional.isPresent()) {
                        logger.info("原维度成员映射[{}]获取不到新生成的维度成员映射", entity.getLong("id"));
                        continue;
                    }
                    DynamicObject newDimMember = TmcDataServiceHelper.loadSingle(dimMemberOptional.get().getNewId(), "fpm_dimensionmember");
                    entity.set("entry_dimensionmembermap", newDimMember);
                }

                newData.set("bodysys", bodySys);
                // Creator becomes the user of the current request, not the creator of the source
                // rule.
                DynamicObject user = TmcDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
                newData.set("creator", user);
                // The number comes from the "fpm_matchrule" code rule, applied to the object after
                // its other fields are filled in.
                newData.set("number", CodeRuleHelper.generateNumber("fpm_matchrule", newData, null, ""));
                // Each rule is saved on its own, and the first returned object supplies the new
                // id.
                Object[] saveOp = SaveServiceHelper.save(new DynamicObject[]{newData});
                // The pair is recorded only when the save returns objects; otherwise this rule is
                // absent from the mapping list.
                if (!EmptyUtil.isEmpty(saveOp)) {
                    BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
                    copyBaseDataInfo.setOldId((Long) oldData.getPkValue());
                    copyBaseDataInfo.setNewId(((DynamicObject) saveOp[0]).getLong("id"));
                    copyBDInfoS.add(copyBaseDataInfo);
                }
            }
        }
        context.setCopyBDInfoS("fpm_matchrule", copyBDInfoS);
    }
}

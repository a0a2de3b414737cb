/*
 * Copies the dimension members of the source system onto the new system and rewires the references
 * between them to point at the copies. It reads the old and new system from the context, plus the
 * old-to-new dimension pairs stored under "fpm_dimension". It skips period members and members
 * whose dimension has no copy. New ids are allocated up front, so after a first save the copies
 * are reloaded and their parent, subject formula and linked subject are switched from old members
 * to new ones, then saved again. The old-to-new member pairs are stored under "fpm_member".
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

public class DimMemberCopyHandler extends BaseDataCopyHandler {

    private static Log logger = LogFactory.getLog(DimMemberCopyHandler.class);

    @Override
    public void handler() {
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();
        DynamicObjectCollection oldSystemMembers =
                QueryServiceHelper.query("fpm_member", "id",
                        new QFilter[]{new QFilter("bodysystem", "=", oldSystemId)});
        // With no members, the method returns without storing anything under "fpm_member".
        if (EmptyUtil.isEmpty(oldSystemMembers)) {
            return;
        }
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        List<Object> idList = oldSystemMembers.stream().map(e->e.get("id")).collect(Collectors.toList());
        DynamicObject[] dimMenberColl = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        DynamicObject bSysManage = (DynamicObject)fundSysInfo.getNewObj();

        List<BaseDataCopyContext.CopyBaseDataInfo> dimensionInfos = context.getCopyBDInfoS("fpm_dimension");
        // Collectors.toMap throws on duplicate keys. DimCopyHandler adds one entry per copied
        // dimension, so old ids are unique.
        Map<Long, BaseDataCopyContext.CopyBaseDataInfo> oldDimMap = dimensionInfos.stream()
                .collect(Collectors.toMap(BaseDataCopyContext.CopyBaseDataInfo::getOldId, Function.identity()));;
        List<Long> newDimIdMap = oldDimMap.values().stream().map(BaseDataCopyContext.CopyBaseDataInfo::getNewId)
                .filter(Objects::nonNull).collect(Collectors.toList());
        DynamicObject[] newDimObjs = BusinessDataServiceHelper.load(newDimIdMap.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fpm_dimension"));
        // Maps the new dimension primary key to the loaded new dimension object, so each member
        // can be attached to a full object.
        Map<Object, DynamicObject> dimMap = Arrays.stream(newDimObjs)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        List<DynamicObject> saveList = new ArrayList<>(dimMenberColl.length);
        // One id is allocated for each loaded member by index. A skipped member leaves its id
        // unused and its slot in newPkIds null.
        long[] globalLongIds = DB.genGlobalLongIds(dimMenberColl.length);
        Map<Long, DynamicObject> oldNewPkIdMap = new HashMap<>(dimMenberColl.length);
        Long[] newPkIds = new Long[dimMenberColl.length];

        DynamicObject user = TmcDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        for (int i = 0; i < dimMenberColl.length; i++) {
            DynamicObject dimMen = dimMenberColl[i];
            // The old dimension id is looked up in oldDimMap. A member whose dimension was not
            // copied is logged and dropped.
            long dimId = dimMen.getLong(String.join(".", "dimension", "id"));
            BaseDataCopyContext.CopyBaseDataInfo oldDimInfo = oldDimMap.get(dimId);
            if (Objects.isNull(oldDimInfo)) {
                logger.info("原维度管理[{}]获取不到新生成的维度管理", dimMen.getLong(String.join(".", "dimension", "id")));
                continue;
            }
            if (DimensionType.PERIOD.getNumber().equals(dimMen.getString("dimtype"))) {
                // 跳过期间成员
                continue;
            }
            //新成员使用预先生成的id
            long globalLongId = globalLongIds[i];

            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_member");
            DynamicObjectUtil.copy(dimMen, newDyn, new String[]{"id", "bodysystem", "createtime", "creator", "modifytime", "modifier", "masterid"});
            // The id is set before saving so oldNewPkIdMap and newPkIds can refer to the copies
            // before they exist in the database.
            newDyn.set("id", globalLongId);
            newDyn.set("bodysystem", bSysManage);
            newDyn.set("name", dimMen.get("name"));
            // Only subject-type members also get the new system set on the "bodysysmanage" field.
            if (DimensionType.SUBJECTS.getNumber().equals(newDyn.getString("dimtype"))){
                newDyn.set("bodysysmanage", bSysManage);
            }
            newDyn.set("creator", user);

            DynamicObject newDim = dimMap.get(oldDimInfo.getNewId());
            newDyn.set("dimension", newDim);
            saveList.add(newDyn);

            BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
            copyBaseDataInfo.setOldId((Long) dimMen.getPkValue());
            copyBaseDataInfo.setNewId(globalLongId);
            copyBDInfoS.add(copyBaseDataInfo);

            // Keyed by the old member pk and holding the new object. Parent, formula and
            // linksubject references are resolved through this map after the reload.
            oldNewPkIdMap.put((Long) dimMen.getPkValue(), newDyn);
            newPkIds[i] = globalLongId;
        }
        // The first save persists the copies with their old references still pointing at
        // source-system members.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

        //处理科目成员 关联科目和上级科目
        DynamicObject[] newDimMembers = TmcDataServiceHelper.load(newPkIds, MetadataServiceHelper.getDataEntityType("fpm_member"));
        Arrays.stream(newDimMembers).forEach(c->{
            //处理上级
            if (EmptyUtil.isNoEmpty(c.getDynamicObject("parent"))){
                DynamicObject parent = c.getDynamicObject("parent");
                // HashMap.get returns null when the parent was not copied, for example a skipped
                // member, so the parent is cleared rather than kept.
                c.set("parent",oldNewPkIdMap.get(parent.getLong("id")));
            }
            //处理科目公式和关联科目
            if (DimensionType.SUBJECTS.getNumber().equals(c.getString("dimtype"))){
                if (EmptyUtil.isNoEmpty(c.getString("formulavalue"))){
                    String formula = c.getString("formulavalue");
                    // Each old subject id found in the formula is replaced by the new member's id
                    // text, but only when that subject was copied.
                    Set<String> subjectIds = getSubjectIdByFormula(formula);
                    for (String subjectId:subjectIds){
                        Long subjectid = Long.parseLong(subjectId);
                        if (EmptyUtil.isNoEmpty(oldNewPkIdMap.get(subjectid))){
                            formula = formula.replaceAll(subjectId, oldNewPkIdMap.get(subjectid).getString("id"));
                        }
                    }
                    // The rewritten formula is written to both the value and its tag field.
                    c.set("formulavalue", formula);
                    c.set("formulavalue_tag", formula);
                }
                if (c.getDynamicObject("linksubject")!=null){
                    Long linkSubjectId = (Long) c.getDynamicObject("linksubject").getPkValue();
                    // Unlike the parent, a link to a subject that was not copied is left
                    // unchanged.
                    if (oldNewPkIdMap.containsKey(linkSubjectId)){
                        c.set("linksubject",oldNewPkIdMap.get(linkSubjectId));
                    }
                }
            }
        });
        // The second save stores the rewired references.
        SaveServiceHelper.save(newDimMembers);
        context.setCopyBDInfoS("fpm_member", copyBDInfoS);
    }

    /**
     * Splits the formula on '+' and '-' and keeps the units written exactly as a bracketed number.
     * For example, "[101]+[202]-5" gives the units "[101]", "[202]" and "5". The plain number 5 is
     * skipped, so the result is {"101","202"}. Other operators and spaces are not separators, so
     * such units fail both patterns.
     */
    private Set<String> getSubjectIdByFormula(String formula){
        Set<String> subjectIds = new HashSet<>();
        //判断单元是否是数字
        String isDigitalRegex = "^[0-9]*$";
        String isDoubleBracketRegex = "^(\\[)[0-9]*(\\])$";
        String regex = "\\+|\\-";
        String[] expressUnits = formula.split(regex);
        for (String expressUnit : expressUnits) {
            boolean isDigit = expressUnit.matches(isDigitalRegex);
            if (!isDigit) {
                boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
                if (isDoubleBracket){
                    // The brackets are stripped to leave the bare id digits.
                    subjectIds.add( Optional.of(expressUnit).map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> ""));
                }
            }
        }
        return subjectIds;
    }
}

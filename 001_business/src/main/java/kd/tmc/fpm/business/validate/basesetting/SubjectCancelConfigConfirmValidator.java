/*
 * Rejects plan subject settings whose entry rows repeat a subject or hold two subjects from the
 * same branch at different levels. All subject members of the body system read from the first
 * entity are loaded once. SubjectInfo.getSubjectInfoToMap turns them into a map from id to
 * SubjectInfo, each carrying every ancestor id it can resolve. Each entity's rows are then walked
 * in order. A repeated subject gets a duplicate error. Any other subject is compared with the rows
 * already accepted: an ancestor or descendant among them gives a branch error, and an unrelated
 * subject is accepted for later comparisons.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 *
 * <p>计划科目设置中关于同一个分支的上下级科目的校验<p/>
 *
 */
public class SubjectCancelConfigConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        if(EmptyUtil.isEmpty(dataEntity)){
            return;
        }
        // Only the first entity's body system is read, so the loaded members serve every entity in
        // the batch; the entities are expected to share that system.
        DynamicObject dataDy = dataEntity[0].getDataEntity();
        Object bodySysId = dataDy.getLong("bodysysid");
        String parentIdProp = String.join(".", "parent", "id");
        String selectFields = String.join(",", "id", "level", "name", parentIdProp);
        //体系下所有的科目成员
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member",selectFields,
                new QFilter[]{
                        new QFilter("bodysystem","=", bodySysId)
                                .and("dimtype","=", DimsionEnums.SUBJECT.getNumber())
                });
        //所有的父级科目的关系
        Map<Long, SubjectInfo> subjectInfoToMap = SubjectInfo.getSubjectInfoToMap(load);
        // When the system has no subject members, every entity passes without any check, including
        // the duplicate-row check.
        if (subjectInfoToMap.isEmpty()){
            return;
        }
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject entityDataEntity = entity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = entityDataEntity.getDynamicObjectCollection("entryentity");
            // Maps each subject pk to the first row index where it appears; the duplicate message
            // numbers rows from 1.
            Map<Object,Integer> exists = new HashMap<>(dynamicObjectCollection.size());
            // Holds only the subjects accepted so far in this entity. Rows rejected as duplicates
            // or branch conflicts are left out, so later rows are compared only against accepted
            // ones.
            List<SubjectInfo> subjectInfoList = new ArrayList<>(dynamicObjectCollection.size());
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject entry = dynamicObjectCollection.get(i);
                DynamicObject dynamicObject = entry.getDynamicObject("subjectid");
                // Rows with no subject selected are skipped; they are neither counted as
                // duplicates nor compared.
                if (EmptyUtil.isEmpty(dynamicObject)){
                    continue;
                }
                Object pkValue = dynamicObject.getPkValue();
                // Example: the same subject in row indexes 0 and 3 gives a message citing rows 1
                // and 4, using the first index stored in exists.
                if (exists.containsKey(pkValue)){
                    //id重复
                    addErrorMessage(
                            entity,
                            String.format(
                                    ResManager.loadKDString("第【%1$s】行与第【%2$s】科目重复，请确认",
                                    "SubjectCancelConfigConfirmValidator_0", "tmc-fpm-business"),
                                    exists.get(pkValue) + 1, i + 1));
                }else {
                    exists.put(pkValue,i);
                    SubjectInfo subjectInfo = subjectInfoToMap.get(pkValue);
                    // Looks up the row's subject in the system map, which is expected to hold it.
                    // It then takes the first accepted subject that is its ancestor or descendant
                    // at another level, or null.
                    SubjectInfo result = subjectInfo.hasSameParentNotSameLevel(subjectInfoList);
                    if(!EmptyUtil.isEmpty(result)){
                        String message;
                        // A larger ancestor set means a deeper subject, so the message names the
                        // upper subject first. Example: Cash at level 1 is accepted, then Petty
                        // cash at level 2 under Cash comes in a later row, giving "Cash;Petty
                        // cash".
                        if (subjectInfo.getParentIds().size()>result.getParentIds().size()){
                            //当前的科目为子科目
                            message = result.getName() + ";" + subjectInfo.getName();
                        }else {
                            //当前的为上级科目
                            message = subjectInfo.getName() + ";" + result.getName();
                        }
                        addErrorMessage(entity,
                                String.format(
                                        ResManager.loadKDString("同一个分支的上下级计划科目【%1$s】",
                                        "SubjectCancelConfigConfirmValidator_1", "tmc-fpm-business"),
                                        message));
                    }else {
                        subjectInfoList.add(subjectInfo);
                    }
                }
            }
        }
    }

    /**
     * 科目信息
     */
    static class SubjectInfo{
        /**
         * Id, name and level are copied from the member. parentId is the direct parent, and
         * parentIds collects that parent plus every ancestor added by addAllParentId.
         */
        private Long id;
        private String name;
        private int level;
        private Long parentId;
        private Set<Long> parentIds;

        /**
         * Default subject with id 0, an empty name, level 0 and parent 0L.
         */
        public SubjectInfo() {
            this(0L,"",0);
        }

        public SubjectInfo(Long id, String name,int level) {
            this(id,name,level,0L);
        }

        /**
         * The direct parent goes into parentIds right away when EmptyUtil treats it as non-empty,
         * so a subject holds its own parent before its ancestors are resolved.
         */
        public SubjectInfo(Long id, String name,int level,Long parentId) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.parentId = parentId;
            this.parentIds = new HashSet<>(8);
            if (EmptyUtil.isNoEmpty(parentId)) {
                this.parentIds.add(parentId);
            }
        }

        /**
         * Ignores ids that EmptyUtil treats as empty. Because the set keeps each id once, adding
         * the direct parent again during the ancestor walk changes nothing.
         */
        public void addParentId(Long parentId) {
            if (EmptyUtil.isNoEmpty(parentId)) {
                this.parentIds.add(parentId);
            }
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public Set<Long> getParentIds() {
            return parentIds;
        }

        public void setParentIds(Set<Long> parentIds) {
            this.parentIds = parentIds;
        }

        /**
         * 根据动态实体获取科目信息
         * @param subject
         * @return
         */
        public static SubjectInfo getSubjectInfoByDynamicObject(DynamicObject subject){
            // The primary key is cast to Long, so members must have long keys; the parent id is
            // read through the parent reference.
            String parentIdProp = String.join(".", "parent", "id");
            return new SubjectInfo((Long)subject.getPkValue(),subject.getString("name"),subject.getInt("level"),subject.getLong(parentIdProp));
        }

        /**
         * 判断两个科目是否是在同一个支，并且不在同一级别
         * @param subjectInfo
         * @return
         */
        public boolean hasSameParentNotSameLevel(SubjectInfo subjectInfo){
            // Subjects at the same level never conflict. At different levels they conflict only
            // when either one's ancestor set holds the other's id; subjects that merely share an
            // ancestor do not.
            if (this.level == subjectInfo.level){
                //同一个级别
                return false;
            }
            return this.parentIds.contains(subjectInfo.getId()) || subjectInfo.getParentIds().contains(this.id);
        }

        /**
         * 判断两个科目是否是在同一个支，并且不在同一级别
         * @param subjectInfoList
         * @return
         */
        public SubjectInfo hasSameParentNotSameLevel(List<SubjectInfo> subjectInfoList){
            // Returns the first conflicting subject in list order, or null when the list is empty
            // or nothing conflicts.
            if (EmptyUtil.isEmpty(subjectInfoList)){
                return null;
            }
            Optional<SubjectInfo> first = subjectInfoList.stream().filter(info -> this.hasSameParentNotSameLevel(info)).findFirst();
            if (first.isPresent()){
                return first.get();
            }else {
                return null;
            }
        }

        /**
         * 获取所有的科目信息对应的map
         * @param dynamicObjects
         * @return
         */
        public static Map<Long,SubjectInfo> getSubjectInfoToMap(DynamicObject[] dynamicObjects){
            // Null or empty input gives an empty map, which validate treats as nothing to check.
            if (EmptyUtil.isEmpty(dynamicObjects)){
                return Collections.emptyMap();
            }
            //按照科目的级次排序
            List<DynamicObject> subjects = Arrays.stream(dynamicObjects).sorted(Comparator
                    .comparing(dy -> dy.getInt("level"))).collect(Collectors.toList());
            Map<Long, SubjectInfo> subjectInfoMap = new HashMap<>(dynamicObjects.length);
            for (DynamicObject subject : subjects) {
                SubjectInfo subjectInfo = getSubjectInfoByDynamicObject(subject);
                Long id = subjectInfo.getId();
                subjectInfoMap.put(id,subjectInfo);
                Long parentId = subjectInfo.getParentId();
                if (EmptyUtil.isEmpty(parentId)){
                    continue;
                }
                addAllParentId(subjectInfo,parentId,subjectInfoMap);
            }
            return subjectInfoMap;
        }

        /**
         * 计算所有的父级科目id
         * @param subjectInfo
         * @param parentId 父科目
         * @param subjectInfoMap
         */
        private static void addAllParentId(SubjectInfo subjectInfo,Long parentId,Map<Long, SubjectInfo> subjectInfoMap){
            // Recursion stops at an empty parent id or at a parent not in the map, such as one
            // outside the loaded members or not yet inserted. Otherwise it climbs through each
            // parent's own parentId until the top.
            if (EmptyUtil.isEmpty(parentId)){
                return;
            }
            if (!subjectInfoMap.containsKey(parentId)){
                return;
            }
            //从从集合中获取上级的科目
            SubjectInfo parent = subjectInfoMap.get(parentId);
            subjectInfo.addParentId(parent.getId());
            //继续查询当前科目的父级科目
            parentId = parent.getParentId();
            //循环查询父级，直到为空
            addAllParentId(subjectInfo,parentId,subjectInfoMap);
        }
    }
}

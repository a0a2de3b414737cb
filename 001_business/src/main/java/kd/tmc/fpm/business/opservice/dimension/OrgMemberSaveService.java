/*
 * Normalises the tree attributes of budget-organisation members before they are saved. process
 * walks each member, sets sumtype for members not yet stored, and derives level, isleaf and issum
 * from the member's parent or from the other members in the same batch. It also fills empty
 * validity dates. Parent records are reloaded and saved inside the loop, so a parent change is
 * written before the member itself is saved. getAllChildNodeID loads all members of the same
 * bodysystem and dimtype, and getChildNodeID recurses over that flat array to find the member's
 * descendants, which decide whether a leaf flag is withdrawn.
 */
package kd.tmc.fpm.business.opservice.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.MemberSumEnum;

/**
 * @Description 预算组织自定义暂存保存
 */
public class OrgMemberSaveService extends AbstractTmcBizOppService {

    /**
     * Entity name used for every load, query and existence check in this class, for members and
     * parents alike.
     */
    private static final String ORGMEMBER = "fpm_member";

    @Override
    public List<String> getSelector() {
        // These fields are the ones process and getAllChildNodeID read from the incoming objects,
        // so removing one leaves it unloaded on dataEntities.
        List<String> selector = super.getSelector();

        selector.add("parent");
        selector.add("bodysystem");
        selector.add("dimtype");
        selector.add("isleaf");
        selector.add("issum");
        selector.add("level");
        selector.add("enabledate");
        selector.add("sumtype");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Ids of the incoming members, used to load their stored versions in a single call.
        List<Object> memberIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Ids of parents named inside this batch; a member whose own id appears here has a child
        // in the same save, so it becomes a non-leaf summary node even before that child is
        // stored.
        List<Object> memberParentIds = Arrays.stream(dataEntities).filter(v -> Objects.nonNull(v.getDynamicObject("parent")))
                .map(v -> v.getDynamicObject("parent").getPkValue()).collect(Collectors.toList());

        DynamicObject[] membersFromDB = TmcDataServiceHelper.load(memberIds.toArray(), EntityMetadataCache.getDataEntityType(ORGMEMBER));
        // Keyed by primary key so each incoming member can find its stored version; the merge
        // function keeps the first entry when a key repeats. A member missing from the map is not
        // yet in the database.
        HashMap<Object, DynamicObject> memberFromDBMap = Arrays.stream(membersFromDB)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        for (DynamicObject member : dataEntities) {
            DynamicObject memberFromDB = memberFromDBMap.getOrDefault(member.getPkValue(), null);
            if (EmptyUtil.isEmpty(memberFromDB)) {
                // Only new members get the PLUS sumtype; stored members keep the value they carry.
                member.set("sumtype", MemberSumEnum.PLUS.getCode());
            }

            DynamicObject parent = member.getDynamicObject("parent");

            if (parent != null && parent.getPkValue() != null) {
                try {
                    // The parent is reloaded from the database, so its stored isleaf and level are
                    // what count. A parent that was a leaf becomes a summary node because it now
                    // has this child.
                    DynamicObject parentFromDB = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), EntityMetadataCache.getDataEntityType(ORGMEMBER));
                    if (parentFromDB.getBoolean("isleaf")) {
                        parentFromDB.set("isleaf", false);
                        parentFromDB.set("issum", true);
                    }
                    Object partentlLevel = parentFromDB.get("level");
                    if (partentlLevel == null) {
                        // A parent without a level is treated as a root at level 1, so the member
                        // below it becomes level 2.
                        parentFromDB.set("level", 1);
                    }
                    // Level is one deeper than the parent: a parent at level 3 gives level 4.
                    // getAllChildNodeID later counts descendants from this value.
                    member.set("level", parentFromDB.getInt("level") + 1);
                    // Saved at once, one record per call, so later members in the loop that reload
                    // the same parent see these flags.
                    SaveServiceHelper.save(new DynamicObject[]{parentFromDB});
                    if (memberParentIds.contains(member.getPkValue())) {
                        member.set("isleaf", false);
                        member.set("issum", true);
                    }
                } catch (Exception e) {
                    // 不存在，影响出父节点叶子和汇总属性
                    if (memberParentIds.contains(member.getPkValue())) {
                        member.set("isleaf", false);
                        member.set("issum", true);
                    } else {
                        member.set("isleaf", true);
                        member.set("issum", false);
                    }
                }
            } else {
                // A member without a parent is a root at level 1.
                member.set("level", 1);
                // 已有分录判断
                if (EmptyUtil.isNoEmpty(memberFromDB)) {
                    parent = memberFromDB.getDynamicObject("parent");
                    // When a stored member no longer has a parent, its former parent is checked
                    // for other children. If none remain apart from this member, that parent is
                    // set back to leaf and non-summary and saved.
                    if (parent != null && parent.getPkValue() != null &&
                            !QueryServiceHelper.exists(ORGMEMBER, new QFilter[]{
                                    new QFilter("parent", "=", parent.getPkValue())
                                            .and(new QFilter("id", "!=", member.getPkValue()))})) {
                        parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), EntityMetadataCache.getDataEntityType(ORGMEMBER));
                        parent.set("isleaf", true);
                        parent.set("issum", false);
                        SaveServiceHelper.save(new DynamicObject[]{parent});
                    }
                } else {
                    // A new root member is a summary node only if another member in this batch
                    // names it as parent.
                    if (memberParentIds.contains(member.getPkValue())) {
                        member.set("isleaf", false);
                        member.set("issum", true);
                    } else {
                        member.set("isleaf", true);
                        member.set("issum", false);
                    }
                }
            }

            // 树结构层次
            List<DynamicObject> tChildren = getAllChildNodeID(member, member.getInt("level"));
            // Stored descendants override a leaf flag chosen above: a member with any stored child
            // is set to non-leaf, while issum stays as set.
            boolean isLeaf = member.getBoolean("isleaf");
            if (isLeaf && tChildren.size() > 0) {
                member.set("isleaf", false);
            }

            Object enabledate = member.get("enabledate");
            if (enabledate == null) {
                // A missing enable date gets a fixed earliest date. Calendar months are
                // zero-based, so 0 is the first month, and the time of day comes from the current
                // clock.
                Calendar calendar = Calendar.getInstance();
                calendar.set(1900, 0, 1);
                Date enableDate = calendar.getTime();
                member.set("enabledate", enableDate);
            }
            Object disabledate = member.get("disabledate");
            if (disabledate == null) {
                // A missing disable date gets a fixed latest date. Month 11 is the last month, and
                // the time of day again comes from the current clock.
                Calendar calendar = Calendar.getInstance();
                calendar.set(2099, 11, 31);
                Date disableDate = calendar.getTime();
                member.set("disabledate", disableDate);
            }
        }
    }

    /**
     * 获取某个节点 的所有子节点
     */
    private List<DynamicObject> getAllChildNodeID(DynamicObject member, int tParentLevel) {
        // Runs a single query and lets the recursion work on the in-memory array. Only members
        // with the same bodysystem and dimtype are loaded, so bodysystem must be set on the
        // member.
        List<DynamicObject> childItems = new ArrayList<>(0);
        // 按 bodysystem 和 dimtype 查询同体系成员
        DynamicObject[] col = BusinessDataServiceHelper.load(ORGMEMBER, "id,number,name,parent.id,level", new QFilter[]{
                new QFilter("bodysystem", "=", member.getDynamicObject("bodysystem").getPkValue())
                        .and("dimtype", "=", member.getString("dimtype"))
        });
        childItems.addAll(getChildNodeID(col, member.getLong("id"), tParentLevel));
        return childItems;
    }

    /**
     * 获取某个节点 的所有子节点
     */
    private List<DynamicObject> getChildNodeID(DynamicObject[] col, Long parentID, int tParentLevel) {
        // Depth-first search over the flat array. Each entry whose parent id equals parentID is a
        // child; it gets a level one deeper than its parent and is followed by its own
        // descendants. From a member at level 2, children get 3 and grandchildren 4. The levels
        // are set on the loaded copies in col.
        List<DynamicObject> childItems = new ArrayList<>();
        // Incremented once per call, so every child found in this call shares the same level.
        ++tParentLevel;
        for (DynamicObject dynamicObject : col) {
            if (parentID.compareTo(dynamicObject.getLong("parent.id")) == 0) {
                dynamicObject.set("level", tParentLevel);
                childItems.add(dynamicObject);
                childItems.addAll(getChildNodeID(col, dynamicObject.getLong("id"), tParentLevel));
            }
        }
        return childItems;
    }
}

/*
 * Records, per thread, which upstream source rows each bill was created from, keyed by bill id.
 * Each source row is held as an entity number, a bill id and an entry id. The list is filled
 * either from the bills' own BOTP link entries or from plan execute records together with the
 * related records loaded through the repository. Callers then read it with get and must call clean
 * when the thread's work ends, because a ThreadLocal otherwise keeps its map across later reuse of
 * the same thread.
 */
package kd.tmc.fpm.business.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * @Description 在当前线程内按单据ID保存其上游BOTP来源信息
 */
public class ControlBotpUpperHolder {

    /**
     * Link entries whose name starts with this prefix are header-level links rather than links
     * inside an entry.
     */
    private static final String BILL_HEAD = "billhead";
    private static IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    /**
     * Each thread lazily gets its own map, and both set methods and get work on that instance
     * until clean removes it.
     */
    private static final ThreadLocal<Map<Long, List<ControlBOTPInfo>>> controlBotpInfoHolder = ThreadLocal.
            withInitial(() -> new HashMap<>(16));

    /**
     * For each bill, scans every link entry type in its metadata. For a header link, the first row
     * whose source table resolves is stored alone and the scan of that bill stops. For any other
     * link entry, the path from the top entry down to the link entry is built, every link row on
     * that path is collected, and the rows are merged into the bill's list.
     */
    public static void set(DynamicObject[] selectBills) {
        Map<Long, List<ControlBOTPInfo>> longControlBOTPInfoMap = controlBotpInfoHolder.get();

        for (DynamicObject selectBill : selectBills) {
            long selectBillId = selectBill.getLong("id");
            String entityNumber = selectBill.getDataEntityType().getName();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

            if (EmptyUtil.isEmpty(allEntities)) {
                continue;
            }
            entityLoop:
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String entryKey = entry.getKey();
                EntityType entityType = entry.getValue();
                if (!LinkEntryType.class.isInstance(entityType)) {
                    continue;
                }
                String entityTypeName = entityType.getName();
                // If the header link has rows but none of them resolves, control falls through and
                // the entry is also walked as a path below.
                if (entityTypeName.startsWith(BILL_HEAD)) {
                    DynamicObjectCollection dynamicObjectCollection = selectBill.getDynamicObjectCollection(entryKey);
                    if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                        continue;
                    }
                    for (DynamicObject linkDy : dynamicObjectCollection) {
                        ControlBOTPInfo controlBOTPInfo = getControlBOTPInfo(entryKey, linkDy);
                        if (controlBOTPInfo == null) {
                            continue;
                        }
                        // putIfAbsent keeps a list that entities visited earlier already merged
                        // in, and the stored singleton list is immutable.
                        longControlBOTPInfoMap.putIfAbsent(selectBillId, Collections.singletonList(controlBOTPInfo));
                        // The labelled break skips this bill's remaining entities, so no further
                        // merges happen for it.
                        break entityLoop;
                    }
                }
                LinkEntryType linkEntryType = (LinkEntryType) entityType;
                // The chain is built leaf-first and parents are prepended. For a link entry L
                // under subentry S under entry E, currentNode ends at E and the chain reads E/S/L.
                Node leafNode = new Node(linkEntryType.getName());
                Node currentNode = leafNode;

                // 从关联分录向上逐级追溯父分录，构造从顶层分录到关联分录的路径
                for (IDataEntityType parent = linkEntryType.getParent(); Objects.nonNull(parent); ) {
                    // The walk stops at the first parent that is not an entry, which ends it at
                    // the bill's main entity.
                    if (!EntryType.class.isInstance(parent)) {
                        break;
                    }
                    EntryType entryType = (EntryType) parent;
                    Node tempNode = new Node(entryType.getName(), currentNode);
                    currentNode.setBefore(tempNode);
                    currentNode = tempNode;
                    parent = entryType.getParent();
                }
                DynamicObject dy = selectBill;
                // The set drops duplicate source rows according to ControlBOTPInfo's equals and
                // hashCode.
                Set<ControlBOTPInfo> controlBOTPInfoSet = new HashSet<>(64);
                fillLinkInfo(dy, currentNode, controlBOTPInfoSet);
                if (!controlBOTPInfoSet.isEmpty()) {
                    // The first list for a bill is stored as is; later ones are concatenated into
                    // a fresh ArrayList, which also works when the existing list is immutable.
                    // Duplicates across entities are kept.
                    longControlBOTPInfoMap.merge(selectBillId, new ArrayList<>(controlBOTPInfoSet), (oldList, newList) -> {
                        List<ControlBOTPInfo> merged = new ArrayList<>(oldList);
                        merged.addAll(newList);
                        return merged;
                    });
                }
            }
        }
    }

    /**
     * Walks the path depth-first. At each node it reads the collection named by that node from the
     * current row and, if deeper nodes remain, recurses into every row. At the leaf it converts
     * each link row using the leaf entry name, and an empty collection ends that branch.
     */
    private static void fillLinkInfo(DynamicObject dy, Node currentNode, Set<ControlBOTPInfo> controlBOTPInfoSet) {
        String entryName = currentNode.getVal();
        DynamicObjectCollection dc = dy.getDynamicObjectCollection(entryName);
        if (EmptyUtil.isEmpty(dc)) {
            return;
        }
        for (DynamicObject dynamicObject : dc) {
            if (currentNode.hasNext()) {
                fillLinkInfo(dynamicObject, currentNode.next, controlBOTPInfoSet);
                continue;
            }
            if (!LinkEntryType.class.isInstance(dynamicObject.getDataEntityType())) {
                continue;
            }
            ControlBOTPInfo controlBOTPInfo = getControlBOTPInfo(currentNode.val, dynamicObject);
            if (controlBOTPInfo != null) {
                controlBOTPInfoSet.add(controlBOTPInfo);
            }
        }
    }

    /**
     * Loads the related records for all distinct ids in one repository call and groups them by the
     * id they relate to. A bill whose list is already non-empty is skipped. Otherwise the source
     * info of each related record is added to the bill's list, leaving out any record equal to the
     * record's own bill and entry.
     */
    public static void set(List<PlanExecuteRecord> planExecuteRecordList) {
        List<Long> planExecuteRecordIds = planExecuteRecordList.stream()
                .map(PlanExecuteRecord::getId).distinct().collect(Collectors.toList());
        List<PlanExecuteRecord> relatePlanExecuteRecordList = controlRepository.loadRelatePlanExecuteRecord(planExecuteRecordIds);
        // With nothing related, the holder is left untouched and no empty lists are created.
        if (EmptyUtil.isEmpty(relatePlanExecuteRecordList)) {
            return;
        }
        Map<Long, List<PlanExecuteRecord>> relatePlanExecuteRecordMap = relatePlanExecuteRecordList.stream()
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));


        Map<Long, List<ControlBOTPInfo>> longListMap = controlBotpInfoHolder.get();
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
            Long planExecuteRecordId = planExecuteRecord.getId();
            List<PlanExecuteRecord> currentRelatePlanExecuteRecords = relatePlanExecuteRecordMap.getOrDefault(planExecuteRecordId, Collections.emptyList());
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();

            if (Objects.isNull(billBizInfo)) {
                continue;
            }
            // computeIfAbsent creates an empty list even when nothing gets added later; a
            // non-empty list, including an immutable singleton from the other set, is never
            // written to.
            List<ControlBOTPInfo> controlBOTPInfoList = longListMap.computeIfAbsent(billBizInfo.getBillId(), k -> new ArrayList<>(16));
            if (EmptyUtil.isNoEmpty(controlBOTPInfoList)) {
                continue;
            }
            ControlBOTPInfo currentControlBOTPInfo = getControlBOTPInfoFromPlanExecuteRecord(planExecuteRecord);
            Set<ControlBOTPInfo> controlBOTPInfoSet = new HashSet<>(16);
            for (PlanExecuteRecord currentRelatePlanExecuteRecord : currentRelatePlanExecuteRecords) {
                ControlBOTPInfo relateControlBOTPInfo = getControlBOTPInfoFromPlanExecuteRecord(currentRelatePlanExecuteRecord);
                if (Objects.equals( currentControlBOTPInfo, relateControlBOTPInfo )) {
                    continue;
                }
                controlBOTPInfoSet.add(relateControlBOTPInfo);
            }
            controlBOTPInfoList.addAll(controlBOTPInfoSet);

        }
    }

    /**
     * Copies the bill id, entity type and entry id from the record's bill info.
     */
    private static ControlBOTPInfo getControlBOTPInfoFromPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        ControlBOTPInfo controlBOTPInfo = new ControlBOTPInfo();
        BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
        controlBOTPInfo.setId(billBizInfo.getBillId());
        controlBOTPInfo.setEntityType(billBizInfo.getEntityType());
        controlBOTPInfo.setEntryId(billBizInfo.getEntryId());
        return controlBOTPInfo;
    }

    /**
     * Reads the three link columns named after the entry key. For example, key "billhead_lk" gives
     * "billhead_lk_stableid", "billhead_lk_sbillid" and "billhead_lk_sid". The table id is
     * resolved to the source entity number, and the method returns null when no table definition
     * is found; callers skip that row.
     */
    private static ControlBOTPInfo getControlBOTPInfo(String entryKey, DynamicObject linkRow) {

        Long tableId = linkRow.getLong(entryKey + "_stableid");
        Long sourceBillId = linkRow.getLong(entryKey + "_sbillid");
        Long sourceEntryId = linkRow.getLong(entryKey + "_sid");
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId);
        if (EmptyUtil.isEmpty(tableDefine)) {
            return null;
        }

        ControlBOTPInfo controlBOTPInfo = new ControlBOTPInfo();
        controlBOTPInfo.setEntityType(tableDefine.getEntityNumber());
        controlBOTPInfo.setId(sourceBillId);
        controlBOTPInfo.setEntryId(sourceEntryId);
        return controlBOTPInfo;
    }

    /**
     * Unknown bill ids give an empty immutable list.
     */
    public static List<ControlBOTPInfo> get(Long billId) {
        return controlBotpInfoHolder.get().getOrDefault(billId, Collections.emptyList());
    }

    /**
     * Removes this thread's whole map; the next access starts from a fresh empty map.
     */
    public static void clean() {
        controlBotpInfoHolder.remove();
    }




    /**
     * Singly linked path of entry names from the top entry down to the link entry; next points
     * downward and before points upward.
     */
    private static class Node implements Iterator<Node> {
        private String val;

        private Node next;

        private Node before;

        public Node(String val) {
            this(val, null);
        }

        public Node(String val, Node next) {
            this.val = val;
            this.next = next;
        }

        public String getVal() {
            return val;
        }

        public void setVal(String val) {
            this.val = val;
        }

        public Node getNext() {
            return next;
        }

        public void setNext(Node next) {
            this.next = next;
        }

        public Node getBefore() {
            return before;
        }

        public void setBefore(Node before) {
            this.before = before;
        }

        @Override
        public boolean hasNext() {
            return Objects.nonNull(next);
        }

        /**
         * Returns the following node without advancing any state, so callers continue from the
         * returned node.
         */
        @Override
        public Node next() {
            return next;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Joins the names from this node downward with "/", then removes the trailing slash.
            for (Node current = this; current != null; current = current.next) {
                sb.append(current.getVal()).append("/");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
    }
}

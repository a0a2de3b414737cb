/*
 * Collects, for each business bill id, the control trace id given to that bill and whether that id
 * was newly generated, and keeps the bills in the order they were added. Callers record entries
 * through addControlTraceId, where the first entry for a bill id wins. The query methods then
 * derive the id list, the newly generated ids and their bills, and whether a second check is
 * needed. Each list getter builds a new list, so changing a returned list leaves the map
 * untouched, but the entry objects are shared.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 一批业务单据的控制链路id信息，按业务单据id归集
 */
public class ControlTraceIdInfo {

    /**
     * 单据id - 单据链路id信息，保持加入顺序
     */
    private Map<Long, BillControlTraceIdInfo> billControlTraceIdInfoMap = new LinkedHashMap<>(16);

    /**
     * 记录单据的链路id，同一单据以首次记录为准
     *
     * @param controlTraceId 链路id
     * @param billBizInfo    业务单据
     * @param first          是否为首次生成（链路上尚无已保存的链路id）
     */
    public void addControlTraceId(Long controlTraceId, BillBizInfo billBizInfo, boolean first) {
        // putIfAbsent keeps the first entry for a bill: adding bill 7 with trace id 100 and then
        // with 200 leaves 100 and the first flag of that first call. billBizInfo must be non-null
        // because getBillId is called on it; the trace id is stored as given.
        billControlTraceIdInfoMap.putIfAbsent(billBizInfo.getBillId(), new BillControlTraceIdInfo(billBizInfo, controlTraceId, first));
    }

    public BillControlTraceIdInfo getBillControlTraceIdInfo(Long billId) {
        return billControlTraceIdInfoMap.get(billId);
    }

    public List<BillControlTraceIdInfo> getBillControlTraceIdInfoList() {
        // Returns a copy of the values in insertion order, but the entries are the same objects,
        // so calling their setters changes this holder.
        return new ArrayList<>(billControlTraceIdInfoMap.values());
    }

    /**
     * 所有单据的链路id，返回新列表
     */
    public List<Long> getControlTraceIdList() {
        // Gives one id per bill in insertion order, so a bill stored with a null trace id yields a
        // null element.
        return billControlTraceIdInfoMap.values().stream()
                .map(BillControlTraceIdInfo::getControlTraceId)
                .collect(Collectors.toList());
    }

    /**
     * 存在首次生成的链路id时，加锁后需要再次确认
     */
    public boolean needDoubleCheck() {
        // Returns true as soon as one bill is flagged first, and false for an empty holder.
        return billControlTraceIdInfoMap.values().stream().anyMatch(BillControlTraceIdInfo::isFirst);
    }

    /**
     * 首次生成的链路id，返回新列表
     */
    public List<Long> getFirstGenControlTraceIds() {
        // Uses the same filter as needDoubleCheck, so this list is empty exactly when
        // needDoubleCheck returns false.
        return billControlTraceIdInfoMap.values().stream()
                .filter(BillControlTraceIdInfo::isFirst)
                .map(BillControlTraceIdInfo::getControlTraceId)
                .collect(Collectors.toList());
    }

    /**
     * 链路id为首次生成的业务单据
     */
    public List<BillBizInfo> getControlTraceIdFirstBizBillInfoList() {
        // Keeps the same order as getFirstGenControlTraceIds, so index i of both lists refers to
        // the same bill.
        return billControlTraceIdInfoMap.values().stream()
                .filter(BillControlTraceIdInfo::isFirst)
                .map(BillControlTraceIdInfo::getBillBizInfo)
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "ControlTraceIdInfo{" +
                "billControlTraceIdInfoMap=" + billControlTraceIdInfoMap +
                '}';
    }

    /**
     * 单张业务单据的链路id
     */
    public static class BillControlTraceIdInfo {

        private BillBizInfo billBizInfo;

        private Long controlTraceId;

        /**
         * 是否首次生成
         */
        private boolean first;

        public BillControlTraceIdInfo(BillBizInfo billBizInfo, Long controlTraceId, boolean first) {
            this.billBizInfo = billBizInfo;
            this.controlTraceId = controlTraceId;
            this.first = first;
        }

        public BillBizInfo getBillBizInfo() {
            return billBizInfo;
        }

        public Long getControlTraceId() {
            return controlTraceId;
        }

        /**
         * Replacing the trace id after the entry was added does not change its map key, which
         * stays the bill id.
         */
        public void setControlTraceId(Long controlTraceId) {
            this.controlTraceId = controlTraceId;
        }

        public boolean isFirst() {
            return first;
        }

        public void setFirst(boolean first) {
            this.first = first;
        }

        @Override
        public String toString() {
            // Prints only the bill id, and stays null-safe when the entry has no bill.
            return "BillControlTraceIdInfo{" +
                    "billId=" + (billBizInfo == null ? null : billBizInfo.getBillId()) +
                    ", controlTraceId=" + controlTraceId +
                    ", first=" + first +
                    '}';
        }
    }
}

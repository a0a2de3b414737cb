/*
 * Lists the upstream or downstream bills linked to one bill through BFTrackerServiceHelper. The
 * bill ids are flattened into ControlBOTPInfo records, each tagged with a level. For upstream
 * lookups, bills cached in ControlBotpUpperHolder for the id are added first, but only those whose
 * entity type was not tracked. The tracked groups then take the levels after them.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.context.ControlBotpUpperHolder;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;

public class ControlBOTPHelper {

    public static List<ControlBOTPInfo> findUpBill(String entityType, Long id) {
        Map<String, HashSet<Long>> sourceBills =  BFTrackerServiceHelper.findSourceBills(entityType, new Long[]{id});
        Set<Map.Entry<String, HashSet<Long>>> entries = sourceBills.entrySet();
        List<ControlBOTPInfo> controlBOTPInfos = new ArrayList<>(entries.size());
        fillUpperIfNeed(sourceBills, controlBOTPInfos, id);
        // Tracked groups number on after the cached records; e.g. two cached records take levels 0
        // and 1, so the first tracked entity type gets 2 and the next gets 3.
        int level = controlBOTPInfos.size();
        // The level rises once per entity type, not once per bill, so all ids of one type share a
        // level, in the map's entry order.
        for (Map.Entry<String, HashSet<Long>> entry : entries) {
            String billSign = entry.getKey();
            for (Long billId : entry.getValue()) {
                ControlBOTPInfo controlBOTPInfo = new ControlBOTPInfo();
                controlBOTPInfo.setId(billId);
                controlBOTPInfo.setEntityType(billSign);
                controlBOTPInfo.setLevel(level);
                controlBOTPInfos.add(controlBOTPInfo);
            }
            level++;
        }
        return controlBOTPInfos;
    }

    public static List<ControlBOTPInfo> findDownBill(String entityType, Long id) {
        // Downstream levels start at 0, and no cached records are added.
        Map<String, HashSet<Long>> targetBills =  BFTrackerServiceHelper.findTargetBills(entityType, new Long[]{id});
        Set<Map.Entry<String, HashSet<Long>>> entries = targetBills.entrySet();
        List<ControlBOTPInfo> controlBOTPInfos = new ArrayList<>(entries.size());
        int level = 0;
        for (Map.Entry<String, HashSet<Long>> entry : entries) {
            String billSign = entry.getKey();
            for (Long billId : entry.getValue()) {
                ControlBOTPInfo controlBOTPInfo = new ControlBOTPInfo();
                controlBOTPInfo.setId(billId);
                controlBOTPInfo.setEntityType(billSign);
                controlBOTPInfo.setLevel(level);
                controlBOTPInfos.add(controlBOTPInfo);
            }
            level++;
        }
        return controlBOTPInfos;
    }

    /**
     * 补充上下文中缓存的、未被追踪到的上游单据
     */
    private static void fillUpperIfNeed(Map<String, HashSet<Long>> sourceBills, List<ControlBOTPInfo> controlBOTPInfos, Long id) {
        List<ControlBOTPInfo> controlBOTPInfosList = ControlBotpUpperHolder.get(id);
        if (EmptyUtil.isEmpty(controlBOTPInfosList)) {
            return;
        }

        List<ControlBOTPInfo> botpInfos = controlBOTPInfosList.stream()
                .filter(c -> !sourceBills.containsKey(c.getEntityType()))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(botpInfos)) {
            return;
        }

        for (int i = 0; i < botpInfos.size(); i++) {
            ControlBOTPInfo controlBOTPInfo = botpInfos.get(i);
            // Levels are reset to each record's position in the filtered list, starting at 0.
            controlBOTPInfo.setLevel(i);
            controlBOTPInfos.add(controlBOTPInfo);
        }
    }
}

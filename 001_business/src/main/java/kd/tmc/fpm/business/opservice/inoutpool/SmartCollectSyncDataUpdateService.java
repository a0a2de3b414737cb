/*
 * For the intelligently collected records among those passed in, groups source bill ids by source
 * bill entity type and looks up each type's sync records through a SyncDataManager. For each type
 * with sync records in status 0 or 1, it registers an asynchronous UPDATE call to
 * FpmETLUpdateDataService in a global session named fpm_etlupdate on the tmc route. Records from
 * other data sources are ignored, and a type whose sync records all have other statuses registers
 * nothing.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

import org.apache.commons.collections4.CollectionUtils;

public class SmartCollectSyncDataUpdateService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the fields that process reads: datasource for the filter, the source bill's id used
        // as the entity type key, and the source bill id.
        List<String> props = super.getSelector();
        props.add("datasource");
        props.add(String.join(".", "sourcebill", "id"));
        props.add("sourcebillid");
        return props;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        String sourceBillProp = String.join(".", "sourcebill", "id");
        // Keyed by source bill entity type. The set removes duplicates, so two records pointing at
        // the same bill contribute one id.
        Map<String, Set<Long>> sourceBillDataMap = new HashMap<>(8);
        Arrays.stream(dynamicObjects)
                .filter(dy -> Objects.equals(InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode(), dy.getString("datasource")))
                .forEach(dy -> {
                    String sourceBillType = dy.getString(sourceBillProp);
                    Set<Long> sourceBillIds = sourceBillDataMap.computeIfAbsent(sourceBillType, val -> new HashSet<>(8));
                    sourceBillIds.add(dy.getLong("sourcebillid"));
                });
        // When no record came from intelligent collection, there is nothing to sync and no session
        // is opened.
        if (sourceBillDataMap.isEmpty()) {
            return;
        }

        Map<String, SyncDataManager> dataMgrMap = new HashMap<>(8);
        sourceBillDataMap.forEach((sourceBillType, sourceBillIds) -> {
            // Keys of sourceBillDataMap are unique, so each entity type gets exactly one manager
            // here.
            SyncDataManager syncDataManager = dataMgrMap.computeIfAbsent(sourceBillType, SyncDataManager::new);
            List<SyncData> syncInfo = syncDataManager.getSyncInfo(new ArrayList<>(sourceBillIds));
            List<Map<String, Object>> syncDataList = syncInfo.stream()
                    .filter(info -> info.getStatus() == 0 || info.getStatus() == 1)
                    .map(info -> {
                        // Only the data id and version are sent. A capacity of 2 with load factor
                        // 1.0 holds both entries without resizing.
                        Map<String, Object> syncInfoMap = new HashMap<>(2, 1.0f);
                        syncInfoMap.put("__KEY_DATA_ID", info.getId());
                        syncInfoMap.put("__KEY_VERSION", info.getVersion());
                        return syncInfoMap;
                    }).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(syncDataList)) {
                return;
            }

            CommonParam param = new CommonParam();
            param.put("__ENTITY_TYPE", sourceBillType);
            param.put("__DATA", syncDataList);
            param.put("__OPERATE_TYPE", "UPDATE");
            param.put("__OPERATE_STATUS", 0);
            // A session is begun and the service registered once per entity type, so bills of two
            // types produce two separate registrations, each with its own parameters.
            ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);
        });
    }
}

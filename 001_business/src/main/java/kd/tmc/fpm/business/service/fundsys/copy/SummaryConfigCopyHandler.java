/*
 * Copies every summary configuration of an old fund system into the new system recorded in the
 * shared context. Member ids are translated through the "fpm_member" old-to-new list that an
 * earlier handler stored, so that step must run first. Each configuration's tree rows get freshly
 * generated ids, and their parent links are rebuilt by pairing them with the old rows in seq
 * order. The currency mapping JSON kept on each row is rewritten for the new system and members.
 * Saved configurations are recorded under "fpm_summaryconfig" as old-to-new id pairs.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;

import org.apache.commons.collections4.MapUtils;

public class SummaryConfigCopyHandler extends BaseDataCopyHandler {

    private static Log logger = LogFactory.getLog(SummaryConfigCopyHandler.class);

    @Override
    public void handler() {
        //先获取新的体系信息
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);

        //旧体系
        Long oldSystemId = fundSysInfo.getOldId();
        //new Info
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfos = new ArrayList<>();
        //根据oldSystemId获取汇总配置
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(
                "fpm_summaryconfig",
                new QFilter[]{new QFilter(String.join(".", "bodysys", "id"), "=", oldSystemId)},
                null,
                -1);
        // No enable filter is applied, so every configuration of the old system is copied. With
        // none found, an empty list is still stored at the end.
        if (EmptyUtil.isNoEmpty(idList)) {
            //根据id获取方案
            DynamicObject[] oldDataArr = TmcDataServiceHelper.load(idList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_summaryconfig"));
            //新的体系
            DynamicObject bodySys = TmcDataServiceHelper.loadSingle(fundSysInfo.getNewId(), "fpm_bodysysmanage");
            List<BaseDataCopyContext.CopyBaseDataInfo> memberInfos = context.getCopyBDInfoS("fpm_member");
            // If two entries share an old id, the later one wins. An old member id absent from
            // this list maps to null in every lookup below.
            Map<Long, Long> memberIdMap = memberInfos.stream().collect(Collectors.toMap(BaseDataCopyContext.CopyBaseDataInfo::getOldId, BaseDataCopyContext.CopyBaseDataInfo::getNewId, (key1, key2) -> key2));

            //逐条复制汇总配置
            for (DynamicObject oldData : oldDataArr) {

                //新增并赋值
                DynamicObject newData = TmcDataServiceHelper.newDynamicObject("fpm_summaryconfig");
                DynamicObjectUtil.copy(oldData, newData,
                        new String[]{"id", "bodysys", "number", "createtime", "creator", "modifytime", "modifier"});

                //解析并替换树形实体里面的id
                DynamicObjectCollection entryEntity = newData.getDynamicObjectCollection("treeentryentity");
                // The old rows supply the original row ids and the currency JSON, because the new
                // rows' ids are replaced below.
                DynamicObjectCollection oldEntryEntity = oldData.getDynamicObjectCollection("treeentryentity");

                // 按seq排序，使新旧分录按下标一一对应
                entryEntity.sort(Comparator.comparing(o -> o.getBigDecimal("seq")));
                // Both collections must hold the same number of rows, so that after sorting, index
                // i pairs each new row with its source row.
                oldEntryEntity.sort(Comparator.comparing(o -> o.getBigDecimal("seq")));

                // 旧分录id到新分录id的映射，用于替换pid
                Map<Long, Long> treeIdMap = new HashMap<>(2);
                for (int i = 0; i < entryEntity.size(); i++) {

                    DynamicObject entity = entryEntity.get(i);
                    DynamicObject oldEntity = oldEntryEntity.get(i);

                    // One id is drawn per row before the member check, so a row skipped below
                    // still gets a new id.
                    Long id = DBServiceHelper.genLongIds("t_fpm_summarymainparam",1)[0];
                    entity.set("id", id);

                    Long newMemberId = memberIdMap.get(entity.getLong(String.join(".", "sum_reportorg", "id")));
                    // A row whose report org has no new member keeps its copied org. It is not
                    // added to treeIdMap and skips the currency rewrite.
                    if (EmptyUtil.isEmpty(newMemberId)) {
                        logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", entity.getLong(String.join(".", "sum_reportorg", "id")));
                        continue;
                    }
                    DynamicObject memberNew = TmcDataServiceHelper.loadSingle(newMemberId, "fpm_member");
                    entity.set("sum_reportorg", memberNew);

                    //若树形结构有关系，则需要替换pid
                    if (MapUtils.isNotEmpty(treeIdMap)) {
                        // The first row handled keeps its copied pid, because the map is still
                        // empty; later rows take the new id of their old parent, so parents must
                        // precede children by seq. Example: root id 11 (seq 1, pid 0) and child id
                        // 12 (seq 2, pid 11) get new ids 501 and 502. The root keeps pid 0, the
                        // map gets 11→501, and the child's pid becomes 501.
                        entity.set("pid", treeIdMap.get(entity.getLong("pid")));
                    }
                    // The key is the old row id because copied pid values still hold old ids.
                    treeIdMap.put(oldEntity.getLong("id"), id);

                    String currencyMapCaseJson = oldEntity.getString("sum_currencymapcasereal_tag");
                    // The value written back replaces whatever the field copy put on the new row.
                    if (EmptyUtil.isNoEmpty(currencyMapCaseJson)) {
                        CurrencyMapConfig currencyMapConfig = SerializationUtils.fromJsonString(currencyMapCaseJson, CurrencyMapConfig.class);
                        currencyMapConfig.setBodySysId(fundSysInfo.getNewId());
                        currencyMapConfig.getMapConfigList().stream().forEach(c -> {
                            // The summary currency member and each sub report currency id both go
                            // through memberIdMap. Ids missing from it become null, and list order
                            // is kept.
                            c.setSumCurrencyMemberId(memberIdMap.get(c.getSumCurrencyMemberId()));
                            List<Long> subOrgReportCurrencyIds = new ArrayList<>(2);
                            c.getSubMainReportCurrencyId().stream().forEach(subMainId -> {
                                subOrgReportCurrencyIds.add(memberIdMap.get(subMainId));
                            });
                            // A new list is built instead of editing the returned one in place.
                            c.setSubMainReportCurrencyId(subOrgReportCurrencyIds);
                        });
                        //币种换算配置引用原体系的成员，复制后需要重新匹配
                        entity.set("sum_currencymapcasereal_tag", SerializationUtils.toJsonString(currencyMapConfig));
                    }
                }

                newData.set("bodysys", bodySys);
                DynamicObject user = TmcDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
                newData.set("creator", user);
                // The number comes from the "fpm_summaryconfig" code rule, applied after bodysys
                // and creator are set.
                newData.set("number", CodeRuleHelper.generateNumber("fpm_summaryconfig", newData, null, ""));
                Object[] saveOp = SaveServiceHelper.save(new DynamicObject[]{newData});
                // Only a non-empty save result adds the old-to-new pair, and the new id is read
                // from the first saved object.
                if (!EmptyUtil.isEmpty(saveOp)) {
                    BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
                    copyBaseDataInfo.setOldId((Long) oldData.getPkValue());
                    copyBaseDataInfo.setNewId(((DynamicObject) saveOp[0]).getLong("id"));
                    copyBDInfos.add(copyBaseDataInfo);
                }
            }
        }
        // Later steps read this list to translate old summary configuration ids; it is empty when
        // nothing was copied.
        context.setCopyBDInfoS("fpm_summaryconfig", copyBDInfos);
    }
}

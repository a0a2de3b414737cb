/*
 * Copies each report detail row's non-empty remark into a new auxiliary entry on the same report,
 * tagged with the remark-type auxiliary field defined for the report's body system. updateData
 * logs around upgradeRemark, which does the work in four steps: load all report ids, load reports
 * still needing migration, index remark field definitions by body system, then build the new
 * entries. All changed reports go to one batch save, and a failed save is rethrown as a
 * KDBizException.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;

public class ReportRefAuxiliaryUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ReportRefAuxiliaryUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[ReportRefAuxiliaryUpgradeServiceImpl] >>>> 报表备注数据开始升级... ");
        upgradeRemark();
        logger.info("[ReportRefAuxiliaryUpgradeServiceImpl] >>>> 报表备注数据升级结束... ");
    }

    /**
     * 升级备注字段
     */
    private void upgradeRemark() {

        String entity = "fpm_report";
        // This first query loads only primary keys. If there are no reports, the method logs and
        // returns before running any other query.
        DynamicObject[] load = TmcDataServiceHelper.load(entity, String.join(",", "id"), new QFilter[]{});
        if (EmptyUtil.isEmpty(load)) {
            logger.info("[ReportRefAuxiliaryUpgradeServiceImpl] >>>> 没有要更新的报表数据");
            return;
        }
        // These ids feed the "in" filter below. That load also requires a non-empty detail remark
        // and an aux content that is null or empty, so it targets reports with remarks still to
        // move.
        List<Object> ids = Arrays.stream(load).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        // 获取变更的报表
        DynamicObject[] reports = TmcDataServiceHelper.load(entity, "id,detailentry.maindimdataid,detailentry.remark,auxentry.aux_reportdataid,auxentry.aux_bdtype,auxentry.aux_content,bodysys.id", new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter("detailentry.remark", "!=", ""),
                new QFilter("detailentry.remark", "is not null", null),
                new QFilter("auxentry.aux_content", "is null", null)
                        .or(new QFilter("auxentry.aux_content", "=", ""))
        });
        // 获取所有备注辅助信息
        DynamicObject[] auxCollections = TmcDataServiceHelper.load("fpm_auxiliaryfields", "id,bodysys,type", new QFilter[]{
                new QFilter("type", "=", AuxiliaryFieldTypeEnum.REMARK.getValue())
        });
        // The merge function keeps the first definition when two remark fields share a body
        // system. Without it, Collectors.toMap would throw IllegalStateException on the duplicate
        // key.
        Map<Object, DynamicObject> remarkMap = Arrays.stream(auxCollections).collect(Collectors.toMap(aux -> {
            return aux.get("bodysys.id");
        }, v -> v, (a, b) -> a));
        List<DynamicObject> saveObjList = new ArrayList<>(128);
        for (DynamicObject dynamicObject : reports) {
            Object bodySysId = dynamicObject.get("bodysys.id");
            DynamicObjectCollection detailDOS = dynamicObject.getDynamicObjectCollection("detailentry");
            DynamicObjectCollection auxDOS = dynamicObject.getDynamicObjectCollection("auxentry");
            // Reports whose body system has no remark-type auxiliary field are skipped and never
            // saved.
            DynamicObject remarkDO = remarkMap.get(bodySysId);
            if (remarkDO != null) {
                boolean save = false;
                for (DynamicObject detailDO : detailDOS) {
                    String remark = detailDO.getString("remark");
                    Object reportDataId = detailDO.get("maindimdataid");
                    // Each detail row with a remark gets its own new entry. For example, three
                    // detail rows, two with remarks, give two new aux entries, each holding its
                    // row's maindimdataid and the remark field's primary key.
                    if (remark != null && !"".equals(remark)) {
                        DynamicObject newEntry = auxDOS.addNew();
                        newEntry.set("aux_reportdataid", reportDataId);
                        newEntry.set("aux_bdtype", remarkDO.getPkValue());
                        newEntry.set("aux_content", remark);
                        save = true;
                    }
                }
                // Only reports that gained at least one entry are collected for the single batch
                // save.
                if (save) {
                    saveObjList.add(dynamicObject);
                }
            }
        }
        Map<String, String> needThrowErrorMsg = new HashMap<>(16);
        try {
            if (EmptyUtil.isNoEmpty(saveObjList)) {
                TmcDataServiceHelper.save(saveObjList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // If the exception carries no message, its stack frames are joined as
            // class:method:line, separated by commas, and used instead.
            if (EmptyUtil.isEmpty(message)) {
                message = Arrays.stream(e.getStackTrace()).map(s -> String.join(":", s.getClassName(),
                        s.getMethodName(), String.valueOf(s.getLineNumber()))).collect(Collectors.joining(","));
            }
            // Every error shares the empty-string key, so the map holds at most one message.
            needThrowErrorMsg.put("", message);
        }
        // A failed save is raised as KDBizException, so the upgrade stops with an error rather
        // than only logging.
        if (!CollectionUtils.isEmpty(needThrowErrorMsg)) {
            throw new KDBizException(String.join(",", needThrowErrorMsg.values()));
        }
    }

}

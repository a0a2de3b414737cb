/*
 * Rebuilds the source-id entries of fpm_report records. For each report that has dimension entries
 * but no source-id entries, it reads each dimension row's comma-separated sourceid_tag. It then
 * adds one source-id row per id, pairing the dimension row's key with that source id. Reports are
 * first loaded by id only, reloaded with the entry fields, and saved together at the end.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

public class FpmReportDataUpdateServiceImpl implements IUpgradeService {

    @Override
    public void updateData() {
        // The first load fetches only ids, which are then used to reload the reports with the
        // dimension and source-id entry fields.
        DynamicObject[] reports = TmcDataServiceHelper.load("fpm_report", "id", null);
        if (EmptyUtil.isNoEmpty(reports)) {
            List<Object> pkIds = Arrays.stream(reports)
                    .filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            reports = TmcDataServiceHelper.load("fpm_report",
                    "id,maindimentry,maindimentry.sourceid_tag,sourceidentry,sourceidentry.rdi_reportdataid,sourceidentry.sourcedocid",
                    new QFilter[]{new QFilter("id", "in", pkIds)});

            for(DynamicObject report : reports) {
                //维度分录
                DynamicObjectCollection mainEntrys = report.getDynamicObjectCollection("maindimentry");
                //来源分录id关联
                DynamicObjectCollection sourceIdSaveEntrys = report.getDynamicObjectCollection("sourceidentry");

                //重新组装sourceidentry分录
                if(EmptyUtil.isNoEmpty(mainEntrys) && EmptyUtil.isEmpty(sourceIdSaveEntrys)){
                    for(DynamicObject mainEntry : mainEntrys){
                        String sourceIdsStr = mainEntry.getString("sourceid_tag");
                        if(EmptyUtil.isNoEmpty(sourceIdsStr)){
                            // For example, "11,12" yields two rows with sourcedocid 11 and 12,
                            // both pointing at this dimension row. A blank or non-numeric piece,
                            // such as from "11,,12", makes Long.valueOf throw.
                            List<Long> sourceIds = Arrays.stream(sourceIdsStr.split(","))
                                    .map(item -> Long.valueOf(item)).collect(Collectors.toList());
                            Long mainDimId = ((Long) mainEntry.getPkValue());
                            for (Long sourceId : sourceIds) {
                                DynamicObject sourceIdSaveEntry = sourceIdSaveEntrys.addNew();
                                sourceIdSaveEntry.set("rdi_reportdataid", mainDimId);
                                sourceIdSaveEntry.set("sourcedocid", sourceId);
                            }
                        }
                    }
                }
            }

            // Every loaded report is saved in one call, including reports that were not changed.
            TmcDataServiceHelper.save(reports);
        }
    }

}

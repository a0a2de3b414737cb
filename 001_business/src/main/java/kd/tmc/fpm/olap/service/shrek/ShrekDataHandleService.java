package kd.tmc.fpm.olap.service.shrek;

import java.util.List;

/**
 * 多维数据处理服务
 */
public interface ShrekDataHandleService {

    /**
     * 将体系下所有编制数据(主表)全量同步到多维数据库
     *
     * @param systemIds 体系id，为空时处理所有已同步到多维的体系
     */
    void handleAllReportPlanToOlap(List<Long> systemIds);
}

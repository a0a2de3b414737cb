/*
 * Base for report-data sum handlers: each subclass is built from a ReportDataSumHandlerModel and
 * supplies handler(), which returns a TreeNode list.
 */
package kd.tmc.fpm.business.service.sumreport.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.service.sumreport.model.ReportDataSumHandlerModel;

@SuppressWarnings({"rawtypes","unchecked"})
public abstract class AbstractReportDataSumHandler{

    public AbstractReportDataSumHandler(ReportDataSumHandlerModel handlerModelInfo){

    }

    // As written, returns null without calling handler(), so callers must cope with a null list.
    public List<ReportData> execute(){

        return null;
    }

    /**
     * 说明：实现类实现此方法
     * @return List<TreeNode>
     */
    public abstract List<TreeNode> handler();
}

/*
 * Handler subclass that forwards its ReportDataSumHandlerModel unchanged to the base constructor;
 * its handler() returns null, so it supplies no TreeNode list for any model.
 */
package kd.tmc.fpm.business.service.sumreport.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.service.sumreport.model.ReportDataSumHandlerModel;

public class ReportDataDiffLevelSumHandler extends AbstractReportDataSumHandler{

    public ReportDataDiffLevelSumHandler(ReportDataSumHandlerModel handlerModelInfo){
        super(handlerModelInfo);
    }

    @Override
    public List<TreeNode> handler() {
        return null;
    }
}

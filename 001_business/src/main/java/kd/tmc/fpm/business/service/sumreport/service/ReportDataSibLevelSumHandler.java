/*
 * Handler subclass whose constructor forwards the model to the base class and whose handler()
 * returns null for every input.
 */
package kd.tmc.fpm.business.service.sumreport.service;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.service.sumreport.model.ReportDataSumHandlerModel;
import kd.tmc.fpm.business.service.sumreport.strategy.SubReportAggregateExecutor;

public class ReportDataSibLevelSumHandler extends AbstractReportDataSumHandler {
    /**
     * The logger is keyed to SubReportAggregateExecutor.class, so any output from here appears
     * under that class's name.
     */
    private static Log logger = LogFactory.getLog(SubReportAggregateExecutor.class);


    public ReportDataSibLevelSumHandler(ReportDataSumHandlerModel handlerModelInfo){
        super(handlerModelInfo);
    }

    @Override
    public List<TreeNode> handler() {
        return null;
    }
}

/*
 * Passes its ReportDataSumHandlerModel straight to the base constructor and answers handler() with
 * null, so callers get no TreeNode list whatever model was given.
 */
package kd.tmc.fpm.business.service.sumreport.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.service.sumreport.model.ReportDataSumHandlerModel;

public class ReportDataFormulaSumHandler extends AbstractReportDataSumHandler{

    public ReportDataFormulaSumHandler(ReportDataSumHandlerModel handlerModelInfo){
        super(handlerModelInfo);
    }

    @Override
    public List<TreeNode> handler() {
        return null;
    }
}

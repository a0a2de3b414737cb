/*
 * Holds an ordered list of report actions that callers assemble themselves, and runs them in order
 * over a ReportModel. Actions can be appended, inserted or replaced on the executor with chained
 * calls, or collected in ExecutorBuilder and handed over by build.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class ReportBaseExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList = new ArrayList<>();

    /**
     * Stores the given list as is, so later changes the caller makes to it also change what runs;
     * a null list makes the next add or executeAction throw.
     */
    public void setActionList(List<IReportDataProcessAction> actionList) {
        this.actionList = actionList;
    }

    public ReportBaseExecutor addAction(IReportDataProcessAction action){
        actionList.add(action);
        return this;
    }

    /**
     * index may be 0 to size inclusive; with size 3, index 3 appends and index 4 is ignored
     * without error.
     */
    public ReportBaseExecutor insertAction(int index, IReportDataProcessAction action){
        if(index >= 0 && index <= actionList.size()){
            actionList.add(index, action);
        }
        return this;
    }

    /**
     * Only existing positions, 0 to size minus 1, can be replaced; other indexes are ignored.
     */
    public ReportBaseExecutor replaceAction(int index, IReportDataProcessAction action){
        if(index >= 0 && index < actionList.size()){
            actionList.set(index, action);
        }
        return this;
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction action : actionList) {
            action.execute(reportModel);
        }
    }

    public static class ExecutorBuilder{
        private List<IReportDataProcessAction> actionList = new ArrayList<>();
        public ExecutorBuilder addAction(IReportDataProcessAction action){
            actionList.add(action);
            return this;
        }

        /**
         * The builder's own list is handed over, so actions added to the builder after build also
         * run in the built executor.
         */
        public ReportBaseExecutor build(){
            ReportBaseExecutor baseExecutor = new ReportBaseExecutor();
            baseExecutor.setActionList(actionList);
            return baseExecutor;
        }
    }

}

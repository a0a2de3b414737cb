/*
 * Runs the whole copy of one fund system as a chain of handlers that share one context. The
 * context starts with only the old system id under "fpm_bodysysmanage". Each handler reads entries
 * written by earlier handlers and adds its own. The context is cleared once the chain finishes.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Collections;

import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.business.task.SystemBackupsTask;

public class FundSystemCopyExecutor implements BaseDataCopyExecutor {

    private Long systemId;

    private SystemBackupsTask task;

    /**
     * With this constructor the task stays null, and that null is passed on to the head handler.
     */
    public FundSystemCopyExecutor(Long systemId) {
        this.systemId = systemId;
    }

    public FundSystemCopyExecutor(Long systemId, SystemBackupsTask task){
        this.systemId = systemId;
        this.task = task;
    }

    @Override
    public void execute() {
        BaseDataCopyContext context = BaseDataCopyContext.create();
        BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
        copyBaseDataInfo.setOldId(systemId);
        // Only the old id is set here. FundSystemCopyHandler later fills in the new id and object
        // on this same entry.
        context.setCopyBDInfoS("fpm_bodysysmanage", Collections.singletonList(copyBaseDataInfo));

        FundSystemCopyHandler firstHandler = new FundSystemCopyHandler();
        // 标记首位置Handler
        firstHandler.setHeadHandler(true);
        firstHandler.setTask(task);
        // The order matters: dimensions must be copied before members, because
        // DimMemberCopyHandler reads the "fpm_dimension" pairs and both read the new system set by
        // the head handler.
        firstHandler.nextHandler(new DimCopyHandler())
                .nextHandler(new DimMemberCopyHandler())
                .nextHandler(new DetailFieldsCopyHandler())
                .nextHandler(new DimAndMemberMapCopyHandler())
                .nextHandler(new TemplateCopyHandler())
                .nextHandler(new MatchRuleCopyHandler())
                .nextHandler(new CheckRuleCopyHandler())
                .nextHandler(new SummaryConfigCopyHandler())
                .nextHandler(new ShrekSyncSysHandler());

        firstHandler.execute();
        // The shared context is cleared after the chain returns.
        context.removeAll();
    }
}

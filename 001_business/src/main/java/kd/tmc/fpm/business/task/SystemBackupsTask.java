/*
 * Runs a fund system backup as a background task. It finds the form view for the given page id,
 * attaches a page cache for that page, and keeps both in fields. It then runs a copy executor for
 * the given system id. Success or the error message is returned as custom data, followed by a
 * final 100 progress report whether the copy succeeded or not.
 */
package kd.tmc.fpm.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.service.fundsys.copy.FundSystemCopyExecutor;

import org.apache.commons.lang3.StringUtils;

public class SystemBackupsTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SystemBackupsTask.class);
    private IFormView formView;
    private IPageCache pageCache;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map ends the task without sending any progress or result.
        if (map == null) {
            return;
        }

        String pageId = (String) map.get("pageId");
        // The value must be stored as a Long, because any other numeric type fails this cast.
        Long systemId = (Long) map.get("systemId");
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache pageCache = new PageCache(pageId);
        // Registers the cache as the view's IPageCache service, so lookups of that service on this
        // view get the cache for the same page id.
        view.addService(IPageCache.class, pageCache);
        this.formView = view;
        this.pageCache = pageCache;
        doExecute(systemId);
    }

    private void doExecute(Long systemId) {
        Map<String, Object> returnDataMap = new HashMap<>(16);

        // Success is assumed up front and is switched to false only in the catch block.
        returnDataMap.put("success", true);
        try {
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "SystemBackupsTask_0", "tmc-fpm-business"), null);
            FundSystemCopyExecutor fundSystemCopyExecutor = new FundSystemCopyExecutor(systemId);
            fundSystemCopyExecutor.execute();
        }
        catch (Exception e) {
            logger.error("引入失败 ", e);
            returnDataMap.put("success", false);
            // A null or empty exception message is replaced by the localized generic backup
            // failure text.
            String errMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("体系备份失败，请稍后再试或联系管理员。", "SystemBackupsTask_1", "tmc-fpm-business") : e.getMessage();
            returnDataMap.put("errorMessage", errMsg);
        }

        // The result is sent before the final progress, and 100 is reported even after a failure.
        feedbackCustomdata(returnDataMap);
        updatePercent(100, ResManager.loadKDString("执行完成", "SystemBackupsTask_2", "tmc-fpm-business"), null);
    }

    public void updatePercent(int process, String message, Map<String, Object> customData) {
        // A null or empty message falls back to the progress-only feedback call.
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }

    /**
     * Passing a null message sends this call through the progress-only branch.
     */
    public void updatePercent(int process) {
        this.updatePercent(process, null,null);
    }

}

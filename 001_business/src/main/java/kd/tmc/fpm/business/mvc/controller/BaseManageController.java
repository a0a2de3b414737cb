/*
 * Base for page controllers that run an AbstractFpmFormOperate inside a trace span and route its
 * result to one callback. Business exceptions are logged and rethrown as they are. Any other
 * exception is converted into a KDBizException that carries the request trace id. A page cache
 * service and a cell data source over it are created lazily and then kept for the life of the
 * controller instance. The first pageId passed fixes both. After every operation, whether or not
 * it fails, pending cache writes are committed with batchCommit.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.impl.AbstractFpmFormOperate;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @Description: fpm基础控制器
 */
public class BaseManageController {

    private static final Log logger = LogFactory.getLog(BaseManageController.class);

    /**
     * Created on the first getCacheService call and reused afterwards; batchCommit is only called
     * when this is non-null.
     */
    private IFpmPageCacheService cacheService;

    /**
     * Built over the cache service on first request and shared by later cacheBookCell calls.
     */
    private CellDataSource cellDs;

    /**
     * 抽象表单操作
     * @param formOperate
     * @param <T>
     */
    protected <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate) {
        // Both resources close even on an exception, but tracer.print is reached only when the
        // inner block finishes without throwing.
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("doFormOperate")) {
                try {
                    FpmOperateResult<T> result = formOperate.doOperate();

                    // Exactly one callback runs: success wins over warning, and a result that is
                    // neither goes to onOperateError; afterDoThings then sees every result that
                    // did not throw.
                    if (result.isSuccess()) {
                        formOperate.onOperateSuccess(result);
                    } else if (result.isWarning()) {
                        formOperate.onOperateWarn(result);
                    } else if (!result.isSuccess() && !result.isWarning()) {
                        formOperate.onOperateError(result);
                    }

                    formOperate.afterDoThings(result);
                } catch (KDBizException e) {
                    logger.error("应用发生业务异常，请查看日志.", e);
                    // The business exception is rethrown unwrapped so its own message reaches the
                    // caller.
                    throw e;
                } catch (Exception e) {
                    logger.error("应用发生系统中断异常，请查看日志.", e);
                    packageException(e);
                } finally {
                    // Runs on both normal and exceptional exits, so cache writes made before a
                    // failure are still committed.
                    if (cacheService != null) cacheService.batchCommit();
                }
            }
            tracer.print();
        }
    }

    /**
     * 抽象表单操作 - 有返回结果
     * @param formOperate
     * @param <T>
     */
    protected <T> FpmOperateResult<T> doFormOperateAndReturnResult(AbstractFpmFormOperate<T> formOperate) {
        // Pre-set only to satisfy definite assignment: every exception path ends in a throw, so
        // the value returned is always the one doOperate produced.
        FpmOperateResult<T> result = FpmOperateResult.success();
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("doFormOperate")) {
                try {
                    result = formOperate.doOperate();

                    if (result.isSuccess()) {
                        formOperate.onOperateSuccess(result);
                    } else if (result.isWarning()) {
                        formOperate.onOperateWarn(result);
                    } else if (!result.isSuccess() && !result.isWarning()) {
                        formOperate.onOperateError(result);
                    }

                    formOperate.afterDoThings(result);
                } catch (KDBizException e) {
                    logger.error("应用发生业务异常，请查看日志.", e);
                    throw e;
                } catch (Exception e) {
                    logger.error("应用发生系统中断异常，请查看日志.", e);
                    packageException(e);
                } finally {
                    if (cacheService != null) cacheService.batchCommit();
                }
            }
            tracer.print();
        }

        return result;
    }

    /**
     * The pageId is used only on the first call; later calls return the existing service even for
     * a different pageId.
     */
    protected IFpmPageCacheService getCacheService(String pageId) {
        if (cacheService == null) {
            cacheService = new FpmPageCacheService(pageId);
        }
        return cacheService;
    }

    protected CellDataSource getCellDataSource(String pageId) {
        if (cellDs == null) {
            cellDs = new CellDataSource(getCacheService(pageId));
        }
        return cellDs;
    }

    /**
     * Creates the cache service first if none exists yet, then calls removeAll on it.
     */
    protected void release(String pageId) {
        getCacheService(pageId).removeAll();
    }

    /**
     * 取数结果缓存到单元数据库
     *
     * @param book       Book对象
     * @param calcModel  取数中间对象
     * @param templateType 模板类型
     */
    protected void cacheBookCell(Book book, ReportCalcModel calcModel, TemplateType templateType, String pageId) {
        // Row and column dimension cells are dropped, so only cells with any other dim type are
        // cached.
        List<Cell> needCacheCellList = book.getSheet().getCellList().stream()
                .filter(item -> item.getCellDimType() != CellDimTypeEnum.ROWDIMS && item.getCellDimType() != CellDimTypeEnum.COLDIMS)
                .collect(Collectors.toList());
        CellDataSource ds = getCellDataSource(pageId);
        // Only DETAIL templates use the detail property list; every other template type, null
        // included, falls to the fixed-report list.
        if (templateType == TemplateType.DETAIL) {
            ds.saveAll(needCacheCellList, CacheCell.getDetailReportCachePropList(), calcModel);
        }
        else {
            ds.saveAll(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel);
        }
    }

    /**
     * Always throws; the message pairs the current trace id with the ExceptionUtils.getMessage
     * summary (short class name plus message) of the cause.
     */
    private static void packageException(Exception e) {
        String errorMsg =
                String.format(
                ResManager.loadKDString(
                        "应用程序发生系统中断异常，请查看日志. TraceID： %1$s, error: %2$s",
                        "BaseManageController_0",
                        "tmc-fpm-business",
                        new Object[0]),
                RequestContext.get().getTraceId(),
                ExceptionUtils.getMessage(e));
        throw new KDBizException(errorMsg);
    }

}

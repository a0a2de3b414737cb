package kd.tmc.fpm.business.spread.command;

import java.util.List;

import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * <h3>命令链生成器</h3>
 */
public interface ISpreadCmdChainGenerator {

    /**
     * 通过调用者和book
     * 生成命令链
     * @param invoker 命令调用者
     * @param book book实例
     * @return ISpreadCommand 报表命令链
     */
    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book){
        // Every overload returns null unless a generator overrides it, so callers must null-check
        // the chain before running it.
        return null;
    }

    /**
     * 通过调用者和cell
     * 生成命令链
     * @param invoker 命令调用者
     * @param cells cell列表
     * @return ISpreadCommand 报表命令链
     */
    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells){
        // Default for the cell-list variant; null means this generator builds no chain from cells.
        return null;
    }

    /**
     * 通过调用者
     * 生成命令链
     * @param invoker 命令调用者
     * @return ISpreadCommand 报表命令链
     */
    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker){
        // Default for the invoker-only variant; returns null when not overridden.
        return null;
    }

    /**
     * 通过调用者和cell
     * 生成命令链
     * @param invoker 命令调用者
     * @param iReportDataManager iReportDataManager
     * @param cell cell
     * @return ISpreadCommand 报表命令链
     */
    @Deprecated
    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker, IReportDataManager iReportDataManager, Cell cell){
        // Deprecated variant, kept only so existing overrides still compile; null by default.
        return null;
    }

    /**
     * 通过调用者、单据状态和预算状态
     * 生成命令链
     * @param invoker 命令调用者
     * @param billStatus 单据预算状态
     * @param planStatus 计划预算状态
     * @return ISpreadCommand 报表命令链
     */
    default ISpreadCommand generatorChain(SpreadCommandInvoker invoker, String billStatus, String planStatus){
        // Default for the status-driven variant; returns null when not overridden.
        return null;
    }
}

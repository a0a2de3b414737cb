/*
 * Runs a command and then every successor linked after it.
 */
package kd.tmc.fpm.business.spread.command;

/**
 * 报表指令模式 接口
 */
public interface ISpreadCommand extends ISpreadCommandChain{
    void execCommand();
}

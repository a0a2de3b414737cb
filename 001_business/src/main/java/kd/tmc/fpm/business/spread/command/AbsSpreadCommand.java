/*
 * Builds a singly linked chain of spreadsheet commands that share one invoker. execCommand runs
 * this node's command and then recurses into the next node, so the chain runs in link order. A
 * head can remember its tail through recordTailCommand, which lets appendTailCommand attach more
 * commands without walking the chain.
 */
package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * <h3>报表命令链基础类</h3>
 */
public abstract class AbsSpreadCommand implements ISpreadCommand,ISpreadCommandChain {

    private AbsSpreadCommand nextCommand;

    private SpreadCommandInvoker invoker;

    public AbsSpreadCommand(SpreadCommandInvoker invoker){
        this.invoker = invoker;
    }

    /**
     * Returns the command just linked rather than this one, so
     * a.setNextCommand(b).setNextCommand(c) builds a, b, c in that order.
     */
    public AbsSpreadCommand setNextCommand(AbsSpreadCommand nextCommand) {
        this.nextCommand = nextCommand;
        return this.nextCommand;
    }

    @Override
    public void execCommand() {
        this.command(invoker);
        if(null != nextCommand){
            nextCommand.execCommand();
        }
    }

    /**
     * 追加尾部命令
     * @param appendCommand 需要追加的尾部命令
     */
    public void appendTailCommand(AbsSpreadCommand appendCommand) {
        // Does nothing until recordTailCommand has set this head's tail. If d already records its
        // own tail e, the new tail becomes e, not d.
        if(tailCommand != null){
            tailCommand.setNextCommand(appendCommand);
            this.tailCommand = appendCommand.tailCommand == null?appendCommand:appendCommand.tailCommand;
        }
    }

    /**
     * 记录尾部命令
     * @param headCommand 头部命令
     */
    public void recordTailCommand(AbsSpreadCommand headCommand) {
        headCommand.tailCommand = this;
    }

    private AbsSpreadCommand tailCommand;

    protected abstract void command(SpreadCommandInvoker invoker);
}

/*
 * Locks or unlocks the named sheets depending on the flag. The choice is fixed when the command is
 * built.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * <h3>页签锁定解锁</h3>
 */
public class LockSheetCmdChain extends AbsSpreadCommand {
    private boolean isLock;
    private List<String> sheetNames;

    public LockSheetCmdChain(SpreadCommandInvoker invoker, List<String> sheetNames, boolean isLock) {
        super(invoker);
        this.isLock = isLock;
        this.sheetNames = sheetNames;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        if (isLock) {
            invoker.lockSheets(sheetNames);
        } else {
            invoker.unlockSheets(sheetNames);
        }
    }
}

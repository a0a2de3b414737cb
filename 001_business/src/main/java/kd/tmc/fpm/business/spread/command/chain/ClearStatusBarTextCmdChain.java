/*
 * Clears the status bar entries named by a list of keys. Three constructors accept a list,
 * varargs, or one string, and every form ends in the same clearKeys field.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class ClearStatusBarTextCmdChain extends AbsSpreadCommand {
    private List<String> clearKeys;
    public ClearStatusBarTextCmdChain(SpreadCommandInvoker invoker, List<String> clearKeys) {
        super(invoker);
        this.clearKeys = clearKeys;
    }

    public ClearStatusBarTextCmdChain(SpreadCommandInvoker invoker, String... clearKeys) {
        super(invoker);
        this.clearKeys = Arrays.asList(clearKeys);
    }

    public ClearStatusBarTextCmdChain(SpreadCommandInvoker invoker, String clearKeys) {
        super(invoker);
        // A single null key becomes a null list, which command treats as nothing to clear. A call
        // with exactly one String binds here rather than to the varargs form.
        this.clearKeys = Optional.ofNullable(clearKeys).map(Collections::singletonList).orElseGet(() -> null);
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        if (this.clearKeys == null || this.clearKeys.isEmpty()) {
            return;
        }
        //清空状态栏
        invoker.clearStatusBarText(this.clearKeys);
    }
}

/*
 * Opens or closes the spread toolbar and, when closing, also sets whether the toolbar's expand
 * button is visible.
 */
package kd.tmc.fpm.business.spread.command.chain;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class SpreadToolbarOpChain extends AbsSpreadCommand {
    // 工具栏开关，false关闭，true打开
    private boolean isOpen;
    // 隐藏开关
    private boolean isHidden;

    public SpreadToolbarOpChain(SpreadCommandInvoker invoker, boolean isOpen, boolean isHidden) {
        super(invoker);
        this.isHidden = isHidden;
        this.isOpen = isOpen;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        invoker.closeToolbar(this.isOpen);
        // The expand-button flag is applied only when the toolbar is being closed; when it is
        // opened, isHidden is ignored.
        if(!this.isOpen) invoker.setToolbarExpandBtnVisible(this.isHidden);
    }

}

/*
 * Shows or hides the given rows and columns with one shared flag. Both invoker calls are always
 * made, even when a list is empty.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class RowAndColVisibleCmdChain extends AbsSpreadCommand {
    /**
     * 待设置可见性的行索引
     */
    private List<Integer> rowIndexS;
    /**
     * 待设置可见性的列索引
     */
    private List<Integer> colIndexS;
    /**
     * 可见
     */
    private Boolean visible;

    public RowAndColVisibleCmdChain(SpreadCommandInvoker invoker, List<Integer> rowIndexS, List<Integer> colIndexS, Boolean visible) {
        super(invoker);
        this.rowIndexS = rowIndexS;
        this.colIndexS = colIndexS;
        this.visible = visible;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        /*设置行可见性*/
        invoker.setRowsVisible(rowIndexS,visible);
        /*设置列可见性*/
        invoker.setColumnsVisible(colIndexS,visible);
    }
}

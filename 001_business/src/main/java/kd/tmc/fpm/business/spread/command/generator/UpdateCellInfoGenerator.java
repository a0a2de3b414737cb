/*
 * Builds a chain that updates values for the given cells, then auto-fits the rows and columns they
 * occupy. When configured, it also redraws their styles. The row and column indexes come from the
 * same cell list. The head command that updates values is returned.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.DrawCellStyleCmdChain;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

public class UpdateCellInfoGenerator implements ISpreadCmdChainGenerator {
    /**
     * Whether the rows and columns touched by the cells are auto-fitted; when a flag is false,
     * that dimension gets a null list.
     */
    private boolean autoRows;
    private boolean autoCols;
    /**
     * Passed through to the auto-fit command alongside the row and column lists.
     */
    private int rowHit;
    private int colHit;
    /**
     * When true, a style-redraw command is appended after auto-fit.
     */
    private boolean refreshStyle;

    public UpdateCellInfoGenerator(boolean autoRows, boolean autoCols, int rowHit, int colHit, boolean refreshStyle) {
        this.autoRows = autoRows;
        this.autoCols = autoCols;
        this.rowHit = rowHit;
        this.colHit = colHit;
        this.refreshStyle = refreshStyle;
    }

    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        AbsSpreadCommand multiTypeCellUpdateValCmdChain = new MultiTypeCellUpdateValCmdChain(invoker, cells);

        // Null cells are skipped; duplicate indexes are kept, one per cell. For cells at (2,3) and
        // (2,5), rows become [2,2] and cols become [3,5].
        List<Integer> cols = cells.stream().filter(Objects::nonNull).map(o -> o.getCol()).collect(Collectors.toList());
        List<Integer> rows = cells.stream().filter(Objects::nonNull).map(o -> o.getRow()).collect(Collectors.toList());
        RowAndColAutoFitCmdChain rowAndColAutoFitCmdChain = new RowAndColAutoFitCmdChain(invoker, this.autoRows ? rows : null,
                this.autoCols ? cols : null, this.rowHit, this.colHit);
        multiTypeCellUpdateValCmdChain.setNextCommand(rowAndColAutoFitCmdChain);
        // recordTailCommand is called on whichever command ends the chain, the style command or
        // the auto-fit command, always passing the value-update head.
        if (this.refreshStyle) {
            DrawCellStyleCmdChain drawCellStyleCmdChain = new DrawCellStyleCmdChain(invoker, cells);
            rowAndColAutoFitCmdChain.setNextCommand(drawCellStyleCmdChain).recordTailCommand(multiTypeCellUpdateValCmdChain);
        } else {
            rowAndColAutoFitCmdChain.recordTailCommand(multiTypeCellUpdateValCmdChain);
        }
        return multiTypeCellUpdateValCmdChain;
    }
}

/*
 * Builds the command chain that fully redraws a report sheet from a Book. The sheet is cleared and
 * sized first, then values, lock, styles, spans, formulas, auto-fit, frozen panes and row outlines
 * are applied in that fixed order. The head command is returned for the caller to run.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.ClearSheetInfoCmdChain;
import kd.tmc.fpm.business.spread.command.chain.DrawCellStyleCmdChain;
import kd.tmc.fpm.business.spread.command.chain.FrozenSheetRowAndColCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetCellSpanCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;

public class ReportInitializationGenerator implements ISpreadCmdChainGenerator {
    /**
     * Row and column limits passed unchanged to the clear step, which regenerates the sheet.
     */
    private List<Integer> maxRows;
    private List<Integer> maxCols;

    public ReportInitializationGenerator(List<Integer> maxRows, List<Integer> maxCols) {
        this.maxCols = maxCols;
        this.maxRows = maxRows;
    }

    /**
     * Clearing comes first so every later step writes onto the regenerated sheet. Each
     * setNextCommand call appends to the previous one, and recordTailCommand closes the chain with
     * the head. Values, styles, spans and formulas all read the same cell list from
     * book.getSheet(). The lock targets only the sheet named "Sheet1". Auto-fit uses the sheet's
     * rows and columns with the values 25 and 0. Frozen panes and row outlines read the whole
     * book.
     */
    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        //重新生成excel sheet
        AbsSpreadCommand clearSheetInfoCmdChain = new ClearSheetInfoCmdChain(invoker, maxRows, maxCols, book);
        //更新cell值
        clearSheetInfoCmdChain.setNextCommand(new MultiTypeCellUpdateValCmdChain(invoker, book.getSheet().getCellList()))
                //锁定sheet
                .setNextCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), false))
                //设置单元格样式
                .setNextCommand(new DrawCellStyleCmdChain(invoker, book.getSheet().getCellList()))
                //设置单元格合并
                .setNextCommand(new SetCellSpanCmdChain(invoker, book.getSheet().getCellList()))
                //设置单元格公式
                .setNextCommand(new CellFormulaCmdChain(invoker, book.getSheet().getCellList(), null))
                .setNextCommand(new RowAndColAutoFitCmdChain(invoker, book.getSheet().getRows(), book.getSheet().getCols(),
                        25, 0))
                .setNextCommand(new FrozenSheetRowAndColCmdChain(invoker, book, "#666666", null))
                .setNextCommand(new SetRowOutlineCmdChain(invoker, book))
                .recordTailCommand(clearSheetInfoCmdChain);//将上面所有的命令，记录到最后一个命令上
        return clearSheetInfoCmdChain;
    }
}

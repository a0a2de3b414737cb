/*
 * Resizes the sheet to fit a new book. It first deletes the old rows and columns, then appends as
 * many rows and columns as the new book's sheet holds.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 清空页签数据
 */
public class ClearSheetInfoCmdChain extends AbsSpreadCommand {
    private List<Integer> oldMaxRow;
    private List<Integer> oldMaxCol;
    private Book newBook;

    public ClearSheetInfoCmdChain(SpreadCommandInvoker invoker, List<Integer> oldMaxRow, List<Integer> oldMaxCol, Book newBook) {
        super(invoker);
        this.oldMaxRow = oldMaxRow;
        this.oldMaxCol = oldMaxCol;
        this.newBook = newBook;
    }

    /**
     * Deletion comes first so the appended counts start from a cleared sheet rather than adding to
     * the old size.
     */
    @Override
    protected void command(SpreadCommandInvoker invoker) {
        //先删除旧行列
        invoker.deleteRowCol(oldMaxRow, oldMaxCol);

        //添加新行列
        invoker.appendRowCols(newBook.getSheet().getRows().size(),newBook.getSheet().getCols().size());
    }
}

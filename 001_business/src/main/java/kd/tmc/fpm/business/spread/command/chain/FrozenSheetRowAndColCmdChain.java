/*
 * Freezes the sheet at the book's row and column end indexes. It also passes a colour string and
 * an si value to the invoker.
 */
package kd.tmc.fpm.business.spread.command.chain;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.SheetFrozenInfo;
import kd.tmc.fpm.spread.widget.core.Book;

public class FrozenSheetRowAndColCmdChain extends AbsSpreadCommand {
    private Book book;
    private String blc = "#FB2323";
    private Integer si = 0;

    public FrozenSheetRowAndColCmdChain(SpreadCommandInvoker invoker, Book book, String blc, Integer si) {
        super(invoker);
        this.book = book;
        // The default colour survives an empty or null argument. si, however, takes the argument
        // even when it is null, and a null si is then left unset on the frozen info.
        if (EmptyUtil.isNoEmpty(blc)) {
            this.blc = blc;
        }
        this.si = si;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        SheetFrozenInfo sfi = new SheetFrozenInfo(book.getSheet().getRowEndInx(), 0, book.getSheet().getColEndInx(), 0);
        if (blc != null) {
            sfi.setFlc(blc);
        }
        if (si != null) {
            sfi.setSi(si);
        }
        invoker.frozenSheet(sfi);
    }
}

/*
 * Sets up row grouping from the sheet's row-dimension cells. Only single cells (span 1 by 1)
 * count. These are grouped by column, and at most one column is set up, using the highest level
 * found in it.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * <h3>设置分组行<h3/>
 */
public class SetRowOutlineCmdChain extends AbsSpreadCommand {
    private Book book;

    public SetRowOutlineCmdChain(SpreadCommandInvoker invoker, Book book) {
        super(invoker);
        this.book = book;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        List<Cell> cells = book.getSheet().getCellList();

        if (EmptyUtil.isEmpty(cells)) {
            return;
        }
        List<Cell> rowDims = cells.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.ROWDIMS)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(rowDims)) {
            return;
        }
        // groupingBy yields a hash map, so the order in which columns are checked is not fixed by
        // this code.
        Map<Integer, List<Cell>> colInxByCells = rowDims.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getRowSpan() == 1 && cell.getColSpan() == 1)
                .collect(Collectors.groupingBy(cell -> cell.getCol()));
        for (Map.Entry<Integer, List<Cell>> entry : colInxByCells.entrySet()) {
            List<Cell> rowDimCells = entry.getValue();
            // A column qualifies once any of its cells has level 1 or more. For levels 0, 1 and 2
            // in column 0, the call is setOutlineColumn(0, false, 2, false).
            Optional<Cell> any = rowDimCells.stream().filter(cell -> cell.getLevel() >= 1).findAny();
            if (any.isPresent()) {
                Integer max = rowDimCells.stream().max((a, b) -> a.getLevel() - b.getLevel()).map(Cell::getLevel).orElseGet(() -> 20);
                invoker.setOutlineColumn(entry.getKey(), false, max,false);
                // Stopping here means only the first qualifying column gets an outline.
                break;
            }
        }
    }
}

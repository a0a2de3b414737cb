/*
 * Merges cells that carry span information. One setSpan call sends one area per spanning cell.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * <h3>根据Cell的跨行信息构建合并命令- 只能合并有数据的Cell其他Cell不变</h3>
 */
public class SetCellSpanCmdChain extends AbsSpreadCommand {

    private List<Cell> cells;

    public SetCellSpanCmdChain(SpreadCommandInvoker invoker, List<Cell> cells ) {
        super(invoker);
        this.cells = cells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // A list whose cells all lack spans still reaches setSpan, with an empty area list.
        if(cells.isEmpty()){
            return;
        }
        // Only cells with a non-zero row or column span are kept.
        List<Cell> spanCells = cells.stream().filter(Objects::nonNull)
                .filter(o-> o.getColSpan()!= 0|| o.getRowSpan()!= 0)
                .collect(Collectors.toList());

        List<CellArea> spanCellAreas = new ArrayList<>(spanCells.size());

        for (Cell spanCell : spanCells) {
            // Spans are converted to extra rows and columns beyond the first. rowSpan 2 and
            // colSpan 1 give offsets 1 and 0.
            String area = ExcelUtils.converCoord(
                    spanCell.getCol(), spanCell.getRow(),
                    spanCell.getRowSpan() - 1 , spanCell.getColSpan() - 1);
            spanCellAreas.add(new CellArea(area));
        }
        invoker.setSpan(spanCellAreas);
    }
}

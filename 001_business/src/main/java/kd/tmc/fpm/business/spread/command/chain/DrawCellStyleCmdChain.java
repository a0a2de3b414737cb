/*
 * Applies each cell's own style to the area that the cell covers. It sends all of them in one
 * setCellStyle call.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * <h3>根据cell的styleInfo信息划样式</h3>
 */
public class DrawCellStyleCmdChain extends AbsSpreadCommand {
    private List<Cell> cells;

    public DrawCellStyleCmdChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        super(invoker);
        this.cells = cells;
    }

    /**
     * Null cells and cells without style info are dropped. Each remaining cell becomes a one-range
     * AreasStyle.
     */
    @Override
    protected void command(SpreadCommandInvoker invoker) {
        if(cells.isEmpty()){
            return;
        }
        List<Cell> filterCells = cells.stream()
                .filter(Objects::nonNull)
                .filter(o-> Objects.nonNull(o.getStyleInfo()))
                .collect(Collectors.toList());

        List<AreasStyle> areasStyles = filterCells.stream().filter(Objects::nonNull).map(o -> {
            AreasStyle as = new AreasStyle();
            // Spans are passed as extra rows and columns beyond the first. A cell spanning 2 rows
            // and 3 columns passes 1 and 2.
            CellArea ca = new CellArea(
                    ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1)
            );
            as.setRange(Collections.singletonList(ca));
            as.setStyle(o.getStyleInfo());
            return as;
        }).collect(Collectors.toList());
        // No call is made when no cell carries a style.
        if(!areasStyles.isEmpty()){
            invoker.setCellStyle(areasStyles);
        }
    }
}

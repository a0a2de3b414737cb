/*
 * Sends new cell values to the browser, then marks typed cells as selectable widgets. All cell
 * values go out first in one updateCellValue2 call. The cells are then grouped by cell type.
 * Dropdown and multi-type cells are merged into a single setFListCells call with flags true, true.
 * F7 cells get a separate call with true, false. Cells with no type receive only their values.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * <h3>向浏览器发送 多类型填充的Cell 值命令</h3>
 */
public class MultiTypeCellUpdateValCmdChain extends AbsSpreadCommand {
    private List<Cell> cells;

    public MultiTypeCellUpdateValCmdChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        super(invoker);
        this.cells = cells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // Try-with-resources closes the trace span on every path, including both early returns.
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(
                MultiTypeCellUpdateValCmdChain.class.getSimpleName())) {

            if(CollectionUtils.isEmpty(cells)){
                return;
            }
            span.addTag(String.format("Send update cell command:%d", cells.size()));
            invoker.updateCellValue2(cells);

            Map<CellTypeEnum, List<Cell>> cellTypeEnumListMap = cells.stream().filter(Objects::nonNull)
                    .filter(o -> o.getCellType() != null)
                    .collect(Collectors.groupingBy(o-> o.getCellType()));

            // Reached when the cells are non-empty but none has a cell type.
            if(cellTypeEnumListMap.isEmpty()) {
                return;
            }

            // 设置为F7样式
            if (cellTypeEnumListMap.containsKey(CellTypeEnum.DOWNBOXWIDGET) || cellTypeEnumListMap.containsKey(CellTypeEnum.MUTITYPEWIDGET)) {
                // Either group may be absent, so each is null-checked before it is merged.
                List<Cell> tempCell = new ArrayList<>();
                List<Cell> downBoxCells = cellTypeEnumListMap.get(CellTypeEnum.DOWNBOXWIDGET);
                if (downBoxCells != null) {
                    tempCell.addAll(downBoxCells);
                }
                List<Cell> mutiCells = cellTypeEnumListMap.get(CellTypeEnum.MUTITYPEWIDGET);
                if (mutiCells != null) {
                    tempCell.addAll(mutiCells);
                }
                span.addTag("Set cell to F7 type");
                invoker.setFListCells(tempCell, true, true);
            }

            if(cellTypeEnumListMap.containsKey(CellTypeEnum.F7WIDGET)){
                List<Cell> f7Cells = cellTypeEnumListMap.get(CellTypeEnum.F7WIDGET);
                span.addTag("Set cell to F7 type");
                invoker.setFListCells(f7Cells, true, false);
            }
        }
    }
}

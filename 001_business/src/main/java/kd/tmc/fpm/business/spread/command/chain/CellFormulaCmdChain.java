/*
 * Collects formula cells and sends them to the invoker in one setFormula call. The list given to
 * the constructor is kept by reference, so derived entries are appended to the caller's own list.
 * A null list is replaced by an empty one, so the append never meets null.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 根据Cell产生的公式命令:
 * 1. 如果list不为空，会根据Cell构建formulaList，如果list为空，会将formulaList作为入参处理
 */
public class CellFormulaCmdChain extends AbsSpreadCommand {

    List<Cell> cells;

    List<FormulaCell> formulaCells;

    public CellFormulaCmdChain(SpreadCommandInvoker invoker, List<Cell> cells, List<FormulaCell> formulaCells) {
        super(invoker);
        this.cells = cells;
        if (formulaCells == null) {
            formulaCells = new ArrayList<>(0);
        }
        this.formulaCells = formulaCells;
    }


    @Override
    protected void command(SpreadCommandInvoker invoker) {
        // Null cells and cells without a formula are skipped. For example, three cells where one
        // has a formula add one FormulaCell.
        if (EmptyUtil.isNoEmpty(cells)) {
            List<FormulaCell> formulas = cells.stream().filter(Objects::nonNull)
                    .filter(cell -> cell.getFormula() != null)
                    .map(cell -> new FormulaCell(cell, cell.getFormula()))
                    .collect(Collectors.toList());
            formulaCells.addAll(formulas);
        }

        invoker.setFormula(formulaCells);


    }
}

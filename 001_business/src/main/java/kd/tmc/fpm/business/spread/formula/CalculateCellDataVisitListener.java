/*
 * Computes each spreadsheet cell's value as a DAG traversal reaches its node, and writes the
 * result straight into the cell held by the CellDataSource. A node whose value parses as a number
 * is skipped; any other node value is a cell position, turned into a row and column to fetch the
 * cell. A node with no edges only resets a summary cell to zero. A node with edges takes its
 * formula's result, or, if it has no formula, the sum of its destination cells. Every cell visited
 * is gathered for the caller through getReCacheCellSet.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 初始化计算单元格
 *
 */
public class CalculateCellDataVisitListener implements DAGNodeVisitListener<String> {

    private static final Log logger = LogFactory.getLog(CalculateCellDataVisitListener.class);
    /**
     * Filled by visit and returned as is by getReCacheCellSet; it is never cleared, so one
     * listener gathers cells across every node it visits.
     */
    private Set<CacheCell> reCalcValSet = null;
    public IFormulaCalculatorV2 calculator = FormulaCalculatorFactory.createFormulaCalculatorV2();
    private CellDataSource dataSource;

    public CalculateCellDataVisitListener(CellDataSource dataSource) {
        reCalcValSet = new HashSet<>(10);
        this.dataSource = dataSource;
    }

    @Override
    public void visit(DAGNode<String> node) {

        String positionStr = node.getVal();
        // Numeric node values are constants, not cell positions, so there is no cell to compute.
        if (NumberUtils.isNumber(positionStr)) {
            return;
        }
        int col = ExcelUtils.pos2X(positionStr);
        int row = ExcelUtils.pos2Y(positionStr);
        CacheCell cell = dataSource.getCell(row, col);
        Formula formula = node.getFormula();
        // A cell without edges keeps its value unless it is a summary cell, but it is still added
        // to the result set below.
        if (CollectionUtils.isEmpty(node.getEdges())) {
            if (cell.isSummary()) {
                cell.setValue(0);
            }
        } else {
            BigDecimal val = BigDecimal.ZERO;
            if (formula != null) {
                val = calculator.calculate(formula, dataSource);
            } else {
                if (!CollectionUtils.isEmpty(node.getEdges())) {
                    Set<DAGEdge<String>> edges = node.getEdges();
                    // Summing path: destination cells holding 3 and 4 give 7; a term that throws
                    // is logged and left out, and the sum goes on.
                    for(DAGEdge<String> edge : edges) {
                        DAGNode<String> destNode = edge.getDestNode();
                        try {
                            CacheCell edgeCell = dataSource.getCell(ExcelUtils.pos2Y(destNode.getVal()), ExcelUtils.pos2X(destNode.getVal()));
                            edgeCell.setValue(edgeCell.getValue());
                            val = val.add(new BigDecimal(edgeCell.getValue().toString()));
                        } catch (Exception e) {
                            logger.warn(e);
                        }
                    }
                }
            }
            cell.setValue(val);
        }
        // Added whether or not the value changed, so callers get every visited cell.
        reCalcValSet.add(cell);
    }

    public Set<CacheCell> getReCacheCellSet() {
        return reCalcValSet;
    }

}

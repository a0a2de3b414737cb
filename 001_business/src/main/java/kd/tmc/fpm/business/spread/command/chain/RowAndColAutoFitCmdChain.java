/*
 * Sizes listed rows and columns. A size of 0 means auto-fit, and any other value is applied as a
 * fixed size. With rowHit 0 and colHit 30, the rows auto-fit and the columns are set to width 30.
 * The auto-fit and fixed branches for each axis exclude each other.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class RowAndColAutoFitCmdChain extends AbsSpreadCommand {
    /**
     * 待自适应行索引集合
     */
   private List<Integer> autoRowFits;
    /**
     * 待自适应列索引集合
     */
   private List<Integer> autoColFits;
    /**
     * 行高
     */
   private int rowHit;
    /**
     * 列宽
     */
   private int colHit;

    public RowAndColAutoFitCmdChain(SpreadCommandInvoker invoker, List<Integer> autoRowFits, List<Integer> autoColFits, int rowHit, int colHit) {
        super(invoker);
        this.autoRowFits = autoRowFits;
        this.autoColFits = autoColFits;
        this.rowHit = rowHit;
        this.colHit = colHit;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        /*设置列自适应*/
        if (EmptyUtil.isNoEmpty(autoColFits) && colHit == 0) {
            invoker.setColsAutoFit(autoColFits);
        }
        /*设置行自适应*/
        if (EmptyUtil.isNoEmpty(autoRowFits) && rowHit == 0) {
            invoker.setRowsAutoFit(autoRowFits);
        }
        /*设置行高*/
        if (rowHit!=0 && EmptyUtil.isNoEmpty(autoRowFits)){
            invoker.setRowsHeight(autoRowFits,rowHit);
        }
        /*设置列宽*/
        if (colHit!=0 && EmptyUtil.isNoEmpty(autoColFits)){
            // Column width goes through a feature map of index list, width and si fixed at 0.
            Map<String,Object> featureMap = new HashMap<>(16);
            featureMap.put("index",autoColFits);
            featureMap.put("num",colHit);
            featureMap.put("si",0);
            invoker.setColumnsWidthAddSheet(featureMap);
        }
    }
}

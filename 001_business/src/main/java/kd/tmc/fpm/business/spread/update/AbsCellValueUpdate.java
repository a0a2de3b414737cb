/*
 * Handles a user's edit of a single cell. update() asks the subclass check() whether the new value
 * is acceptable and builds a fresh one-by-one cell at the event's position. If the check asks for
 * clearing, the values are nulled and the border turns red; otherwise the normal style is applied
 * and the subclass dealValue() writes the converted value. The style is taken from the original
 * cell unless that cell is a CacheCell, and the font color is then adjusted for numeric values.
 */
package kd.tmc.fpm.business.spread.update;

import java.util.Collections;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

/*
 * 抽象的光标焦点修改单元格操作
 * */
public abstract class AbsCellValueUpdate implements ICellSpecialStyle, ICellUpdate {

    private static final Log logger = LogFactory.getLog(AbsCellValueUpdate.class);

    // 校验通过、无需清空的结果
    protected static final Tuple<Boolean, String> CHECK_NOTCLEAR_MSG = Tuple.create(Boolean.FALSE, null);

    /*
     * 数据修改的监听事件
     * */
    private CellValueEvent event;

    /**
     * 原单元格
     */
    private Cell originCell;

    public AbsCellValueUpdate(CellValueEvent event, Cell cell) {
        this.event = event;
        this.originCell = cell;
    }

    /**
     * Blocks building an instance without an event and a cell.
     */
    private AbsCellValueUpdate() {
    }

    @Override
    public CellUpdateResult update() throws Exception {
        logger.info(LoggerPrintHelper.printObjectLoggerByToString(new String[]{"--- 开始进行单元格更新 ---"}));

        // Without an event or an original cell, no result is produced and callers get null.
        if (null == event || null == originCell) {
            return null;
        }

        CellUpdateResult cellUpdateResult = new CellUpdateResult();
        // 判断 输入值是否可行
        Tuple<Boolean, String> result = check(this.event, originCell.getCellType());
        cellUpdateResult.setClear(result.item1);
        cellUpdateResult.setErrMsg(result.item2);
        // Success depends only on the message being empty, so a check may ask for clearing and
        // still succeed.
        cellUpdateResult.setSuccess(EmptyUtil.isEmpty(result.item2));

        // 新建一个单元格承载更新结果
        Cell cell = new Cell();

        // Position comes from the event's cell, and spans are forced to 1, so merged regions are
        // not carried into the result.
        cell.setRowAndCol(event.getCell().getRow(), event.getCell().getCol());
        cell.setRowSpan(1);
        cell.setColSpan(1);

        CellStyleInfo csi = event.getCell().getStyleInfo();


        // A plain cell supplies its lock state, type and style. A CacheCell gets a new style and
        // is locked exactly when it is a summary, and its type is not copied.
        if (!(originCell instanceof CacheCell)) {
            cell.setLock(originCell.isLock());
            cell.setCellType(originCell.getCellType());
            csi = originCell.getStyleInfo();
        } else {
            csi = new CellStyleInfo();
            cell.setLock(originCell.isSummary());
        }

        // Runs before error() or normal(), so those border and background settings override
        // anything custom() sets on the same properties.
        custom(csi);
        if (cellUpdateResult.isClear()) {
            cell.setDisplayValue(null);
            cell.setValue(null);
            cell.setNewValue(null);
            error(csi);
        } else {
            // normal() reads the lock state set above to decide whether to whiten the background.
            normal(cell, csi);
            // 处理Value值 有些值需要转换下
            dealValue(cell, this.event.getNewValue());
        }

        // 若value为空，且cls为number，则frc改为灰色
        if (EmptyUtil.isEmpty(cell.getValue()) && (cell.getValue() instanceof Number)) {
            csi.setFrc("#999999");
        } else if (EmptyUtil.isNoEmpty(cell.getValue()) && (cell.getValue() instanceof Number)) {
            csi.setFrc("#000000");
        }
        cell.setStyleInfo(csi);
        cellUpdateResult.setCell(cell);
        logger.info(String.format("更新结果：%s", LoggerPrintHelper.printCollectionLogger(Collections.singletonList(cellUpdateResult))));
        return cellUpdateResult;
    }

    /*
     * @Description 自定义单元格样式，默认垂直居中，子类可覆盖
     * @param [cellStyle]
     * @return void
     **/
    @Override
    public void custom(CellStyleInfo cellStyle) {
        cellStyle.setVa(VerticalAlignEnum.Center);
    }

    /**
     * item1 tells update() to clear the cell and item2 carries the error message. A null or empty
     * message means the value passed.
     */
    protected abstract Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellTypeEnum);

    /**
     * Must write the converted new value onto the result cell; it is called only when the check
     * did not ask for clearing.
     */
    protected abstract void dealValue(Cell cell, Object newValue) throws Exception;


    public CellValueEvent getChangeEvent() {
        return this.event;
    }

}

/*
 * Supplies default border styles for data cells by display state. Normal and must-record use a
 * thin grey border, while warning and error use a medium yellow or red one, and must-record also
 * sets a black font colour. Each setter receives a one-element immutable list.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import java.util.Collections;

import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 数据区默认边框样式处理
 */
public interface ICellDisplayTypeStyleDeal {

    default void normal(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("thin"));
        cellStyle.setBlc(Collections.singletonList("#b2b2b2"));
    }

    default void warning(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("medium"));
        cellStyle.setBlc(Collections.singletonList("#ffea00"));
    }

    default void error(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("medium"));
        cellStyle.setBlc(Collections.singletonList("#ef4136"));
    }

    default void mustRecord(CellStyleInfo cellStyle) {
        cellStyle.setBls(Collections.singletonList("thin"));
        cellStyle.setFrc("#000000");
        cellStyle.setBlc(Collections.singletonList("#b2b2b2"));
    }

}

/*
 * Provides border and background presets for a cell style. normal() sets thin grey borders and
 * whitens unlocked cells, warning() sets medium yellow borders, and error() sets medium red
 * borders, while implementers supply custom().
 */
package kd.tmc.fpm.business.spread.update;

import java.util.Collections;

import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public interface ICellSpecialStyle {

    default void normal(Cell cell, CellStyleInfo cellStyle){
        cellStyle.setBls(Collections.singletonList("thin"));
        cellStyle.setBlc(Collections.singletonList("#b2b2b2"));
        // Locked cells keep their existing background, which sets them apart from editable ones.
        if(!cell.isLock()){
            cellStyle.setBkc("#ffffff");
        }
    }

    default void warning(CellStyleInfo cellStyle){
        cellStyle.setBls(Collections.singletonList("medium"));
        cellStyle.setBlc(Collections.singletonList("#ffea00"));
    }

    default void error(CellStyleInfo cellStyle){
        cellStyle.setBls(Collections.singletonList("medium"));
        cellStyle.setBlc(Collections.singletonList("#FB2323"));
    }

    void custom(CellStyleInfo cellStyle);


}

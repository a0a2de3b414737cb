/*
 * Pairs one CellStyleInfo with a list of cell areas so that a single style can be applied to many
 * ranges at once.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.spread.widget.CellArea;

/**
 * 区域样式：同一样式作用于一组单元格区域。
 */
public class AreasStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both range and style are null until set, and are stored as given without copying.
     */
    private List<CellArea> range;

    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}

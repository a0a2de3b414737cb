/*
 * A generic contract that obtains a T for a given U; CellStyleUnit implements it to turn cells
 * into workbook styles.
 */
package kd.tmc.fpm.business.spread.export.excel.unit;

public interface IEntityUnit<T,U> {
    public T obtainEntityUnit(U u);
}

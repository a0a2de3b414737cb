/*
 * Contract for handling one cell edit and returning its result, which may throw.
 */
package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;

public interface ICellUpdate {

    CellUpdateResult update() throws Exception;
}

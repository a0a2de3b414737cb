/*
 * Empty interface in the save package that declares no operations.
 */
package kd.tmc.fpm.business.dataproc.save;

public interface IControlDataSaveService {
}

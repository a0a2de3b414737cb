/*
 * Declares no fields or methods, so it holds no state and builds nothing.
 */
package kd.tmc.fpm.business.service.sumreport.service;

public class ReportDataSumHandlerFactory{
}

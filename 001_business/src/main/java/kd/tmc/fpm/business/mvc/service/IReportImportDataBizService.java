/*
 * Imports a batch of Apache POI sheets under one parent report id.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

public interface IReportImportDataBizService {

    void importReportBatch(long parentReportId, List<Sheet> sheetList);
}

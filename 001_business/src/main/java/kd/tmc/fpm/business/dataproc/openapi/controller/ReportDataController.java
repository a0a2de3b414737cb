/*
 * Exposes three OpenAPI POST endpoints under /reportData that each create a fresh service per
 * request, hand the request body to it, and serialize the service result into a JSON string. Each
 * endpoint wraps that string in CustomApiResult.success, so failures the service reports travel
 * only inside the JSON payload. No endpoint catches exceptions, so anything thrown by a service
 * leaves the controller unhandled.
 */
package kd.tmc.fpm.business.dataproc.openapi.controller;

import java.util.List;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveObject;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

@ApiController(value = "/reportData", desc = "报表接口")
public class ReportDataController {

    @ApiPostMapping(value = "/queryReportData")
    public CustomApiResult<@ApiResponseBody(value = "返回报文") String> queryReportData(@ApiParam(value = "请求报文") ReportDataQParam reportDataModel) {
        // A new query service is built on each call, so no state is shared between requests.
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        FpmOperateResult<List<ReportDataQResult>> listFpmOperateResult = reportDataQueryService.queryReportData(reportDataModel);
        return CustomApiResult.success(SerializationUtils.toJsonString(listFpmOperateResult));
    }

    @ApiPostMapping(value = "/saveReportData")
    public CustomApiResult<@ApiResponseBody(value = "返回报文") String> saveReportData(@ApiParam(value = "请求报文") ReportDataSaveObject reportDataModel) {
        ReportDataSaveService saveService = new ReportDataSaveService();
        // The saved flag and any error details come back inside the serialized FpmOperateResult
        // rather than as an API-level failure.
        FpmOperateResult<Boolean> booleanFpmOperateResult = saveService.saveReportData(reportDataModel);
        return CustomApiResult.success(SerializationUtils.toJsonString(booleanFpmOperateResult));
    }

    @ApiPostMapping(value = "/batchSaveReportData")
    public CustomApiResult<@ApiResponseBody(value = "返回报文") String> batchSaveReportData(@ApiParam(value = "请求报文") ReportDataBatchSaveParam batchSaveParam){
        ReportDataSaveService saveService = new ReportDataSaveService();
        // Batch save returns FpmResponse<Void> instead of FpmOperateResult, so this endpoint's
        // JSON differs in shape from the other two.
        FpmResponse<Void> response = saveService.batchSaveReportData(batchSaveParam);
        return CustomApiResult.success(SerializationUtils.toJsonString(response));
    }
}

/*
 * Offers query, save and batch save through string-only methods. Each method decodes a Base64
 * string into a serialized parameter object, passes it to a newly created ReportDataQueryService
 * or ReportDataSaveService, and returns that service's result serialized back to Base64. The
 * caller must encode an object of exactly the class each method casts to, or the cast throws
 * ClassCastException.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 填报数据查询服务SDK
 *
 */
public class ReportDataSDKService implements IReportDataSDKService {

    /**
     * 查询填报数据
     * @return 结果转字符串 原类型为FpmOperateResult<List<ReportDataQResult>>
     */
    @Override
    public String queryReportData(String qParam) {
        // The decoded object must be a ReportDataQParam; anything else fails at this cast before
        // any query runs.
        ReportDataQParam reportDataQParam = (ReportDataQParam) SerializationUtils.deSerializeFromBase64(qParam);
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        FpmOperateResult<List<ReportDataQResult>> listFpmOperateResult = reportDataQueryService.queryReportData(reportDataQParam);
        return SerializationUtils.serializeToBase64(listFpmOperateResult);
    }

    @Override
    public String saveReportData(String saveParam) {
        ReportDataSaveObject saveObject = (ReportDataSaveObject) SerializationUtils.deSerializeFromBase64(saveParam);
        // A new save service per call means no state is shared between calls.
        ReportDataSaveService saveService = new ReportDataSaveService();
        FpmOperateResult<Boolean> booleanFpmOperateResult = saveService.saveReportData(saveObject);
        return SerializationUtils.serializeToBase64(booleanFpmOperateResult);
    }

    @Override
    public String batchSaveReportData(String qParam) {
        ReportDataBatchSaveParam saveParam = (ReportDataBatchSaveParam) SerializationUtils.deSerializeFromBase64(qParam);
        ReportDataSaveService saveService = new ReportDataSaveService();
        // Batch save returns FpmResponse rather than FpmOperateResult, so the caller must decode a
        // different result type than for the other two methods.
        FpmResponse<Void> result = saveService.batchSaveReportData(saveParam);
        return SerializationUtils.serializeToBase64(result);
    }
}

package kd.tmc.fpm.business.dataproc.save;

/**
 * 填报数据SDK服务
 */
public interface IReportDataSDKService {

    /**
     * 根据条件查询填报单。
     * 适用于查询相应维度，维度值对应的填报单的查询
     *
     * 返回结果FpmOperateResult,序列化后的结果
     */
    String queryReportData(String qParam);

    /**
     * 保存报告数据
     */
    String saveReportData(String saveParam);

    /**
     * 批量保存报告数据
     * 此处接收到的参数为base64编码
     */
    String batchSaveReportData(String qParam);
}

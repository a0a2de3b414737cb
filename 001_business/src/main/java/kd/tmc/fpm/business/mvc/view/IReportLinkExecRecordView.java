package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;

/**
 * 联查执行记录视图
 */
public interface IReportLinkExecRecordView extends IFpmFormView {

    /**
     * 初始化额度记录分录
     */
    void initializeLimitEntry(List<LimitRecordDTO> limitRecords, LinkExecRecordParamDTO queryParam);
}

package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;

/**
 * 评估金额视图
 */
public interface IEvaluateView extends IFpmFormView {

    /**
     * 初始化评估界面
     */
    void initialize(ApprovedAmountRecordMore approvedAmountRecordMore);

    /**
     * 初始化待核定金额子分录
     */
    void initializeSubEntry(List<WaitApprovedAmountAmtInfoResultDTO> resultList);
}

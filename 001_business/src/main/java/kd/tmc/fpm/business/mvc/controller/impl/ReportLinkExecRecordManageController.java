/*
 * Loads limit records for a linked execution record page through a business service from
 * FpmServiceFactory and hands them, with the original query, to the form view.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.FormOperateHelper;
import kd.tmc.fpm.business.mvc.controller.IReportLinkExecRecordManageController;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.mvc.view.IReportLinkExecRecordView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * <p>编辑界面控制器</p>
 */
public class ReportLinkExecRecordManageController implements IReportLinkExecRecordManageController {
    private final IReportLinkExecRecordView formView;
    private final IReportLinkExecRecordBizService iBizService;

    public ReportLinkExecRecordManageController(IReportLinkExecRecordView formView) {
        this.formView = formView;
        this.iBizService = FpmServiceFactory.getBizService(IReportLinkExecRecordBizService.class);
    }

    @Override
    public void loadLimitRecords(LinkExecRecordParamDTO queryParam) {
        // Wraps the load in a form operation run by FormOperateHelper rather than a base
        // controller.
        FormOperateHelper.doFormOperate(new AbstractFpmFormOperate<List<LimitRecordDTO>>(this.formView) {
            @Override
            public FpmOperateResult<List<LimitRecordDTO>> doOperate() {
                return iBizService.loadLimitRecords(queryParam);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<LimitRecordDTO>> result) {
                super.onOperateSuccess(result);
                // The query parameters are passed back with the records so the view can set up its
                // entry from both.
                formView.initializeLimitEntry(result.getData(), queryParam);
            }

            @Override
            public void onOperateError(FpmOperateResult<List<LimitRecordDTO>> result) {
                super.onOperateError(result);
                // After the base error handling, the view also shows the result's message list.
                formView.showErrMessage(result.getMessageList());
            }
        });
    }
}

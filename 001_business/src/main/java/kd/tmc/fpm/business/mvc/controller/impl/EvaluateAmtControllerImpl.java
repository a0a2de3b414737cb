/*
 * Controller for the evaluate-amount form. Each method wraps one call to
 * EvaluateAmtManageServiceImpl in an anonymous AbstractFpmFormOperate and runs it through
 * FormOperateHelper.doFormOperate. All operations use the view-only constructor, so there are no
 * default texts and success display is off. Loaded data is pushed into the view through initialize
 * or initializeSubEntry. Save shows its own fixed success text, and the error hooks pass the
 * result's message list to the view.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.FormOperateHelper;
import kd.tmc.fpm.business.mvc.controller.IEvaluateAmtController;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtManageService;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.service.impl.EvaluateAmtManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;

/**
 * description: 评估金额控制层实现类
 *
 */
public class EvaluateAmtControllerImpl implements IEvaluateAmtController {

    /**
     * One service instance per controller, created at field initialisation and shared by all four
     * operations.
     */
    private IEvaluateAmtManageService evaluateAmtManageService = new EvaluateAmtManageServiceImpl();

    private IEvaluateView formView;

    public EvaluateAmtControllerImpl(IEvaluateView evaluateView) {
        this.formView = evaluateView;
    }

    @Override
    public void load(EvalLoadParamDTO evalLoadParamDTO) {
        // View-only constructor: success display off and no default error text, so the super hooks
        // only surface messages carried by the result.
        FormOperateHelper.doFormOperate(new AbstractFpmFormOperate<ApprovedAmountRecordMore>(this.formView) {
            @Override
            public FpmOperateResult<ApprovedAmountRecordMore> doOperate() {
                return evaluateAmtManageService.load(evalLoadParamDTO);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ApprovedAmountRecordMore> result) {
                // With success display off, super shows nothing, and the loaded record goes
                // straight into the form.
                super.onOperateSuccess(result);
                formView.initialize(result.getData());
            }

            @Override
            public void onOperateError(FpmOperateResult<ApprovedAmountRecordMore> result) {
                super.onOperateError(result);
                formView.showErrMessage(result.getMessageList());
            }
        });
    }

    @Override
    public void loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        // The result is a list of pending-amount rows that fill the form's sub entry.
        FormOperateHelper.doFormOperate(new AbstractFpmFormOperate<List<WaitApprovedAmountAmtInfoResultDTO>>(this.formView) {
            @Override
            public FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> doOperate() {
                return evaluateAmtManageService.loadWaitApprovedAmountAmtInfo(waitApprovedAmountAmtDTO);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> result) {
                super.onOperateSuccess(result);
                formView.initializeSubEntry(result.getData());
            }
        });
    }

    @Override
    public void save(ApprovedAmountRecord amountRecord) {
        // Raw type, so the result is untyped and the service's save result is used only for its
        // messages.
        FormOperateHelper.doFormOperate(new AbstractFpmFormOperate(this.formView) {
            @Override
            public FpmOperateResult doOperate() {
                return evaluateAmtManageService.save(amountRecord);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult result) {
                super.onOperateSuccess(result);
                // Success display is off for this instance, so the localized "保存成功" text is shown
                // explicitly here instead of through super.
                formView.showSuccessMessage(ResManager.loadKDString("保存成功", "EvaluateAmtControllerImpl_0", "tmc-fpm-business"));
            }

            @Override
            public void onOperateError(FpmOperateResult result) {
                // super is not called, so the result's message list goes to the view as is, with
                // no fallback text.
                formView.showErrMessage(result.getMessageList());
            }
        });
    }

    @Override
    public void loadWaitApprovedAmountDetailInfo(Long sumRecordId, Long sumReportDataId, List<EvalDetailParamDTO> evalDetailParamDTOs) {
        // Detail rows load into the same sub entry as loadWaitApprovedAmountAmtInfo, replacing
        // what the view shows there.
        FormOperateHelper.doFormOperate(new AbstractFpmFormOperate<List<WaitApprovedAmountAmtInfoResultDTO>>(this.formView) {
            @Override
            public FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> doOperate() {
                // The record ids and parameter list are passed to the service unchanged.
                return evaluateAmtManageService.loadWaitApprovedAmountDetailInfo(sumRecordId, sumReportDataId,
                        evalDetailParamDTOs);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<WaitApprovedAmountAmtInfoResultDTO>> result) {
                super.onOperateSuccess(result);
                formView.initializeSubEntry(result.getData());
            }
        });
    }
}

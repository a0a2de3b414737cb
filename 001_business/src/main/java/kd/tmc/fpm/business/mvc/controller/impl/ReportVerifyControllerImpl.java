/*
 * Runs the data-verification rules of a fund-plan report for a form view and reports the outcome
 * back to that view. loadRule reads the report's template and body system, puts the system and the
 * applicable rules on the shared ReportRuleCheckDTO, and refuses detail templates. ruleCheck then
 * evaluates the rules and either confirms success or opens a result dialog and cancels the pending
 * operation. Both go through setDataSource, which fills the DTO's data source once from a plain
 * report, a summary plan record or a plan-change record. It prefers the unsaved sheet data when a
 * serialized data manager is present.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.service.rules.reportcheck.service.IReportRuleCheck;
import kd.tmc.fpm.business.service.rules.reportcheck.service.impl.ReportRuleCheckService;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Each instance is bound to one view and builds its own service and repository instances in the
 * constructor; besides those, its only per-instance state is currCheckId.
 */
public class ReportVerifyControllerImpl extends BaseManageController implements IReportVerifyController {

    private IReportVerifyView verifyView;

    private IReportRuleCheck ruleCheckSerService;

    private IReportBizService reportBizService;

    private IPlanChangeBizService planChangeBizService;

    private ISumPlanBizService sumBizService;

    //变动修改中使用，当前编报id
    private Long currCheckId = 0L;

    private IDimensionRepository dimensionRepository;

    /**
     * Leaves currCheckId at 0, so in the plan-change branch the sheet's cell data is merged only
     * into a change report whose report id equals 0.
     */
    public ReportVerifyControllerImpl(IReportVerifyView verifyView) {
        this.verifyView = verifyView;
        this.ruleCheckSerService = new ReportRuleCheckService();
        this.reportBizService = new ReportBizService();
        this.planChangeBizService = new PlanChangeBizServiceImpl();
        this.sumBizService = new SumPlanBizServiceImpl();
        this.dimensionRepository = new DimensionRepository();
    }

    /**
     * The given id selects which change report in a plan-change check receives the live sheet
     * data.
     */
    public ReportVerifyControllerImpl(IReportVerifyView verifyView, Long currCheckId) {
        this.currCheckId = currCheckId;
        this.verifyView = verifyView;
        this.ruleCheckSerService = new ReportRuleCheckService();
        this.reportBizService = new ReportBizService();
        this.planChangeBizService = new PlanChangeBizServiceImpl();
        this.sumBizService = new SumPlanBizServiceImpl();
        this.dimensionRepository = new DimensionRepository();
    }

    /**
     * Returns true only when the form operation succeeds, which needs a non-detail template and at
     * least one rule after filtering; on failure onOperateError shows the result's warning
     * message.
     */
    @Override
    public Boolean loadRule(final ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        // Null event args or a null DTO end the call with false before any data is loaded.
        if (null == args || null == checkDTO) {
            return Boolean.FALSE;
        }
        FpmOperateResult<Void> fpmOperateResult =  doFormOperateAndReturnResult(new AbstractFpmFormOperate<Void>(verifyView, ResManager.loadKDString("编报数据校验", "ReportVerifyControllerImpl_0", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(getClass().getName())) {
                    FpmOperateResult<Void> result = FpmOperateResult.success();
                    span.addTag("load report dynamicobject");
                    // Only the body system and template fields are requested, and they are all
                    // this method reads from the report.
                    DynamicObject reportObj = BusinessDataServiceHelper.loadSingle(checkDTO.getReportId(), "fpm_report",
                            String.format("%1$s,%2$s", "bodysys", "template"));
                    String templateType = reportObj.getDynamicObject("template").getString("templatetype");
                    // Detail templates are not verified: the result fails without any warning
                    // message being set.
                    if (TemplateType.DETAIL.getNumber().equals(templateType)) {
                        result.setSuccess(false);
                        return result;
                    }
                    long systemId = reportObj.getDynamicObject("bodysys").getLong("id");
                    span.addTag("load system info");
                    // The system must be on the DTO before setDataSource runs, because the report
                    // and summary branches pass checkDTO.getSystem() to their loaders.
                    FundPlanSystem system = dimensionRepository.loadSystem(systemId);
                    checkDTO.setSystem(system);
                    span.addTag("set datasource");
                    setDataSource(checkDTO);
                    span.addTag("load report report verify rule");
                    // Rule loading runs after setDataSource, so it sees the DTO with its data
                    // source and number already filled where loading succeeded.
                    List<ReportVerifyRule> verifyRuleList = ruleCheckSerService.loadRuleAndFilter(checkDTO);
                    if (CollectionUtils.isEmpty(verifyRuleList)) {
                        result.setSuccess(false);
                        // These flags are true when the request is not from a commit or batch
                        // commit, with null counted as not. For example, fromCommit null and
                        // batchCommit false give true and true, so the "no rules" warning is set.
                        // With fromCommit true the warning is not set and the failure shows no
                        // text.
                        boolean fromCommit = Objects.isNull(checkDTO.getFromCommit()) || !checkDTO.getFromCommit();
                        boolean batchCommit = Objects.isNull(checkDTO.getBatchCommit()) || !checkDTO.getBatchCommit();
                        if (fromCommit && batchCommit) {
                            result.setWarnMessage(String.format(ResManager.loadKDString("【%1$s公司】当前未有可用的编报校验规则，请先维护。", "ReportVerifyControllerImpl_1", "tmc-fpm-business", new Object[0]), checkDTO.getOrgName()));
                        }
                    }else {
                        // Rules are stored on the DTO only when the filtered list is non-empty,
                        // and the result then stays successful.
                        checkDTO.setVerifyRules(verifyRuleList);
                    }
                    return result;
                }
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Void> result) {

            }

            @Override
            public void onOperateError(FpmOperateResult<Void> result) {
                verifyView.showWarnMessage(result.getWarnMessage());
            }
        });
        return fpmOperateResult.isSuccess();
    }

    /**
     * A null args or DTO returns without showing anything to the user.
     */
    @Override
    public void ruleCheck(final ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        if (null == args || null == checkDTO) {
            return;
        }
        doFormOperate(new AbstractFpmFormOperate<List<ReportVerifyRuleNotifyDTO> >(verifyView, ResManager.loadKDString("编报数据校验", "ReportVerifyControllerImpl_2", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<List<ReportVerifyRuleNotifyDTO> > doOperate() {
                try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(getClass().getName())){
                    FpmOperateResult<List<ReportVerifyRuleNotifyDTO>> result = FpmOperateResult.success();
                    // This does nothing when loadRule already filled the data source for this DTO,
                    // since setDataSource only acts while the source is null.
                    setDataSource(checkDTO);
                    List<ReportVerifyRuleNotifyDTO> notifyDTOList = ruleCheckSerService.ruleCheck(checkDTO);
                    // Success means no rule produced a notification; the success message is set in
                    // every case but shown only through onOperateSuccess.
                    result.setSuccess(CollectionUtils.isEmpty(notifyDTOList));
                    result.setSuccessMessage(ResManager.loadKDString("编报数据校验检查全部通过。", "ReportVerifyControllerImpl_3", "tmc-fpm-business", new Object[0]));
                    result.setData(notifyDTOList);
                    return result;
                }
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<ReportVerifyRuleNotifyDTO> > result) {
                verifyView.showSuccessMessage(result.getSuccessMessage());
            }

            @Override
            public void onOperateError(FpmOperateResult<List<ReportVerifyRuleNotifyDTO> > result) {
                List<ReportVerifyRuleNotifyDTO> data = result.getData();
                // Each commit flag is true if any notification carries true, with null treated as
                // false; an empty list gives false for both.
                boolean commit = data.stream().anyMatch(item -> item.getFromCommit() != null ? item.getFromCommit() : false);
                boolean batchCommit = data.stream().anyMatch(item -> item.getBatchCommit() != null ? item.getBatchCommit() : false);
                Map<String, String> customShowParameter = new HashMap<>(8);
                customShowParameter.put("fromCommit", String.valueOf(commit));
                customShowParameter.put("batchCommit", String.valueOf(batchCommit));
                // The whole notification list goes to the dialog as a JSON string under
                // dataVerifyResult, beside the two flags as "true" or "false" strings.
                customShowParameter.put("dataVerifyResult", JSON.toJSONString(data));
                verifyView.showVerifyResultDialog(customShowParameter);
                // Cancelling the event stops the operation that triggered the check from going
                // ahead after a failed verification.
                args.setCancel(Boolean.TRUE);
            }
        });
    }

    /**
     * Rebuilds the sheet data manager from its serialized JSON; callers treat a null result as no
     * live sheet and load stored data instead.
     */
    private IReportDataManagerV2 getManagerV2FromCache(String cache) {
        return (IReportDataManagerV2) FpmSerializeUtil.deserialize(cache, ReportDataManagerV2.class);
    }

    private IReportDataManager getManagerFromCache(String cache) {
        return (IReportDataManager) FpmSerializeUtil.deserialize(cache, ReportDataManager.class);
    }

    /**
     * Fills the DTO's data source only while it is null, so repeated calls reuse the first loaded
     * source. Data source types other than the three handled cases leave it untouched.
     */
    private void setDataSource(ReportRuleCheckDTO checkDTO) {
        if (Objects.isNull(checkDTO.getDataSource())) {
            switch (checkDTO.getDataSourceType()) {
                case REPORT:
                    Report report;
                    // With a serialized manager the check runs on what is on the sheet rather than
                    // on what was saved.
                    IReportDataManagerV2 managerV2 = this.getManagerV2FromCache(checkDTO.getReportManagerJson());
                    if (Objects.nonNull(managerV2)) {
                        // The report header comes from the stored report loaded with the DTO's
                        // system. Its data list is emptied and then refilled from the page's cell
                        // data, so stored amounts do not mix with the sheet's.
                        FpmOperateResult<Report> reportFpmOperateResult = this.reportBizService.loadReport(checkDTO.getReportId(), checkDTO.getSystem(), false);
                        report = reportFpmOperateResult.getData();
                        // The manager's template replaces the loaded one, so the receiver maps
                        // cells with the layout the sheet was built from.
                        report.setTemplate(managerV2.getReportTemplate());
                        report.setReportDataList(new ArrayList<>());
                        managerV2.reverseDataToReportDataReceiver(getCellDataSource(verifyView.getPageId()), ReportDataReceiverFactory.createReportDataReceiver(report));
                        // On a fixed sheet the receiver puts each cell's amount on the data's value
                        // (per metric column), not on the amount fields the rule formulas read:
                        // merged back into them as the save does, else every rule compares zeros.
                        if (report.needSplit()) {
                            MetricValueUtils.mergeMetric(report);
                        }
                    } else {
                        // Without a manager the saved report is checked as stored.
                        FpmOperateResult<Report> reportFpmOperateResult = this.reportBizService.loadReport(checkDTO.getReportId());
                        report = reportFpmOperateResult.getData();
                    }
                    // The number recorded here is the report's own; the summary branch records the
                    // summary record's number instead.
                    checkDTO.setDataSource(report);
                    checkDTO.setNumber(report.getNumber());
                    break;
                case REPORT_SUM:
                    // The header asks for data in the state before inner cancellation and without
                    // approved amounts.
                    SumPlanHeader sumPlanHeader = new SumPlanHeader();
                    sumPlanHeader.setDataStatus(SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE);
                    sumPlanHeader.setShowApprovedAmt(false);
                    FpmOperateResult<SumPlanRecord> sumPlanRecord = sumBizService.load(checkDTO.getRecordId(), checkDTO.getSystem(), sumPlanHeader);
                    // If the load fails or no summary report has the DTO's report id, the data
                    // source and number stay unset.
                    if (sumPlanRecord.isSuccess()) {
                        SumPlanRecord data = sumPlanRecord.getData();
                        // Summary reports are matched on their own id, while plan-change reports
                        // below are matched on getReportId.
                        Optional<SumPlanReport> sumPlanReport = data.getSumPlanReportList().stream().filter(item -> Objects.equals(checkDTO.getReportId(), item.getId())).findFirst();
                        if (sumPlanReport.isPresent()) {
                            checkDTO.setDataSource(sumPlanReport.get());
                            checkDTO.setNumber(data.getNumber());
                        }
                    }
                    break;
                case REPORT_PLAN_CHANGE:
                    // Same manager-or-stored split as the report case, but the live cell data only
                    // goes to the change report being edited.
                    IReportDataManagerV2 managerV2Change = this.getManagerV2FromCache(checkDTO.getReportManagerJson());
                    if (Objects.nonNull(managerV2Change)) {
                        PlanChangeRecord planChangeRecord = this.planChangeBizService.load(checkDTO.getRecordId());
                        Optional<PlanChangeReport> planChangeReport = planChangeRecord.getChangeReportList().stream().filter(item -> Objects.equals(checkDTO.getReportId(), item.getReportId())).findFirst();
                        if (planChangeReport.isPresent()) {
                            PlanChangeReport changeReport = planChangeReport.get();
                            // Every matched change report gets the sheet's template, even when its
                            // cell data is not merged.
                            changeReport.setTemplate(managerV2Change.getReportTemplate());
                            //编报、changeReports 都有相同一份数据，这里将编报数据添加到changeReport，做执行方案变动校验时有用
                            if (changeReport.getReportId().compareTo(currCheckId) == 0) {
                                managerV2Change.reverseDataToReportDataReceiver(getCellDataSource(verifyView.getPageId()), ReportDataReceiverFactory.createPlanChangeDataReceiver(changeReport));
                            }
                            checkDTO.setDataSource(changeReport);
                        }
                    } else {
                        // Without a manager the stored change report is used as it is. In neither
                        // plan-change path is a number set on the DTO.
                        PlanChangeRecord planChangeRecord = this.planChangeBizService.load(checkDTO.getRecordId());
                        Optional<PlanChangeReport> planChangeReport = planChangeRecord.getChangeReportList().stream().filter(item -> Objects.equals(checkDTO.getReportId(), item.getReportId())).findFirst();
                        planChangeReport.ifPresent(checkDTO::setDataSource);
                    }
                // The plan-change case has no break and falls through to here, which only breaks,
                // so control still leaves the switch.
                default:
                    break;
            }
        }
    }

}

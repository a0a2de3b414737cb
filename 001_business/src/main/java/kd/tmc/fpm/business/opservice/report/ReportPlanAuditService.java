/*
 * Audits fill-in plans, with audits that feed the same summary plan serialised behind one
 * distributed lock. Process puts the fund plan system and a member-by-id map into the request
 * context for later checks. For each bill it gathers sub-report ids when the bill's template is a
 * main table, resolves and caches its summary organisation, and audits it under a lock keyed by
 * summary organisation and period. Failed bills are reported and set back to submitted.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;

/**
 * @description 填报计划审核操作
 */
public class ReportPlanAuditService extends AbstractTmcBizOppService {
    private ReportBizService reportBizService = new ReportBizService();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("informant");
        selector.add("initflag");
        selector.add("bodysys");
        selector.add("name");
        selector.add("declaredeadline");
        selector.add("template.templatetype");
        selector.add("template.ismaintable");
        selector.add("reportorg.id");//汇总组织需要
        selector.add("templatebak.templateid");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        CommonUtils.traceInTracer(String.format("%s-%s", ReportPlanAuditService.class.getSimpleName(), "process"), span -> {
            FpmContext fpmContext = FpmContext.get();
            // 校验过程需要使用到体系数据，缓存到上下文，后续可从上下文直接获取
            FundPlanSystem system = new DimensionRepository().loadSystem(dynamicObjects[0].getLong("bodysys.id"));
            fpmContext.put("fundSystem", system);
            // Members of all dimensions are flattened into one map by id; Collectors.toMap throws
            // IllegalStateException if two members share an id.
            Map<Long, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList)
                    .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
            fpmContext.put("dimMemberMap", dimMemberMap);
            // 组织维度：查询本次触发的所有汇总组织，填报组织->汇总组织->汇总计划
            // 汇总组织ID缓存
            Map<String, Long> sumOrgIdMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                span.addTag("Report approval - time consuming to load the selected report in the list");
                List<Long> subIdList = new ArrayList<>(16);
                // 通过填报模板主子类型标识，得出所有子报表
                if (dynamicObject.getBoolean("template.ismaintable")) {
                    DynamicObject[] subReportDYArr = TmcDataServiceHelper.load("fpm_report", "id,name,billstatus", new QFilter[]{
                            new QFilter("parenttemplate.id", "=", dynamicObject.get("templatebak.templateid")),
                            new QFilter("reportperiod", "=", dynamicObject.get("reportperiod.id")),
                            new QFilter("reportorg", "=", dynamicObject.get("reportorg.id"))
                    });
                    subIdList = Arrays.stream(subReportDYArr).map(item -> item.getLong("id")).collect(Collectors.toList());
                }

                //汇总组织ID
                long periodId = dynamicObject.getLong("reportperiod.id");
                fpmContext.put("periodId",periodId);
                String sumOrgMapKey = String.format("%s#%s", dynamicObject.get("reportorg.id"), periodId);
                // The summary org is looked up once per org and period pair, e.g. key 100#200. A
                // null result is cached too, and containsKey is true for it, so the lookup is not
                // repeated.
                if (!sumOrgIdMap.containsKey(sumOrgMapKey)) {
                    OrgMember sumOrg = getSumOrg((OrgMember) dimMemberMap.get(dynamicObject.getLong("reportorg.id")), system.getId(), dynamicObject.getLong("reportperiod.reporttype.id"));
                    sumOrgIdMap.put(sumOrgMapKey, sumOrg == null ? null : sumOrg.getId());
                }

                // The lock key is the account id, reportPlanSum, the summary org id and the period
                // id joined by dots. With no summary org, that part reads null.
                String reportPlanSum = String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), "reportPlanSum", sumOrgIdMap.get(sumOrgMapKey), periodId);
                // Copied to a local that is not reassigned, so the lambda below can capture it;
                // subIdList itself is reassigned above.
                List<Long> finalSubIdList = subIdList;
                // The audit runs inside the lock with 20 * 60 * 1000 = 1,200,000 ms (20 minutes)
                // as the time argument, and its result decides whether the bill is reported as
                // failed.
                FpmOperateResult<Void> audit = CommonUtils.processInDLock(reportPlanSum, 20 * 60 * 1000L, () -> reportBizService.auditReport(dynamicObject.getLong("id"), finalSubIdList, sumOrgIdMap.get(sumOrgMapKey), dynamicObject.getBoolean("template.ismaintable")));
                if (!audit.isSuccess()) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", audit.getMessageList()));
                    operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                    this.operationResult.addErrorInfo(operateErrorInfo);
                    this.operationResult.setSuccess(false);
                    // The failed bill is set back to submitted; its message is the bill number, a
                    // colon and the messages joined by semicolons.
                    dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                }
            }
            return FpmOperateResult.success();
        });

    }

    /**
     * Loads the summary config for the system and report type and maps each configured org member
     * id to its summary-audit-node flag. It then walks the org's parents in the order
     * getAllParentMember returns them and returns the first flagged true. Parents missing from the
     * config count as unflagged, and null is returned when there is no config or no flagged
     * parent.
     */
    private OrgMember getSumOrg(OrgMember reportOrg, Long systemId, Long reportTypeId) {
        OrgMember sumOrgMember = null;
        SumPlanParamConfig sumPlanParamConfig = new SumPlanRepository().loadSumConfigBySystem(systemId, reportTypeId);
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Map<Long, Boolean> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
            List<DimMember> allParentMember = reportOrg.getAllParentMember();
            for (DimMember currParentMember : allParentMember) {
                Boolean onAggOrg = configInfoMap.get(currParentMember.getId());
                if (Objects.isNull(onAggOrg) || !onAggOrg) {
                    continue;
                }
                sumOrgMember = (OrgMember) currParentMember;
                return sumOrgMember;
            }
        }
        return sumOrgMember;
    }

}

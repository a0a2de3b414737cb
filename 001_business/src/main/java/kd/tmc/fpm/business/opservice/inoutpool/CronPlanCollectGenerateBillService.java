/*
 * Generates inflow/outflow plan collection bills from periodic plan templates. process reads the
 * look-ahead days and the template ids from the operation variables, falling back to the selected
 * rows, and then reloads the templates. For each enabled template it asks getExpectDates for the
 * due dates in the window and turns each date into a bill. All bills are saved in one operation.
 * registerGeneratedBills then records each saved bill on its template and moves the template's
 * recent expected date forward, which makes later runs start after it. Per-template errors go into
 * the shared operationResult and mark it failed.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.common.property.CronPlanTemplateProp;

/**
 * 收支计划定时归集配置 - 生成单据
 * 按周期性计划模板的收支周期，为未来若干天内的每个预估入账日期生成一张收支计划归集单，
 * 并在模板中登记生成记录和最近记录预估入账日期
 */
public class CronPlanCollectGenerateBillService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(CronPlanCollectGenerateBillService.class);

    private static final String TEMPLATE_ENTITY = "fpm_cronplanmaintain";

    private static final String COLLECT_ENTITY = "fpm_inoutcollect";

    /**
     * 默认生成未来30天的单据
     */
    private static final int DEFAULT_FUTURE_DAYS = 30;

    /**
     * Adds the enable flag to the fields loaded for the selected rows.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add(CronPlanTemplateProp.HEAD_ENABLE);
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> variables = getOperationVariable();
        // A blank or unparsable variable falls back to 30 days; with "45", bills are generated up
        // to 45 days ahead.
        int futureDays = getFutureDays(variables.get(CronPlanTemplateProp.GENERATE_OPERATOR_VARIABLE_DAYS));
        // Ids from the operation variable take priority over the selected rows; an empty result
        // ends the run with nothing changed.
        Set<Long> templateIds = getTemplateIds(variables.get(CronPlanTemplateProp.GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID), dataEntities);
        if (EmptyUtil.isEmpty(templateIds)) {
            logger.info("周期性计划生成单据：没有需要处理的模板");
            return;
        }
        DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds.toArray(),
                EntityMetadataCache.getDataEntityType(TEMPLATE_ENTITY));
        // 生成截止日期：今天起未来 futureDays 天
        Date today = WorkCalenderLoadUtils.getMidnightDateTime(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, futureDays);
        Date endDate = calendar.getTime();

        List<DynamicObject> collectBills = new ArrayList<>(16);
        // Keyed by primary key so that saved bills can be matched back to their template through
        // crontemplateid; disabled templates never enter it.
        Map<Object, DynamicObject> templateMap = new HashMap<>(templates.length);
        for (DynamicObject template : templates) {
            // A disabled template gets an error and no bills, and the remaining templates are
            // still processed.
            if (!template.getBoolean(CronPlanTemplateProp.HEAD_ENABLE)) {
                addError(template, String.format(ResManager.loadKDString("模板:%1$s不可用",
                        "CronPlanCollectGenerateBillService_0", "tmc-fpm-business"), template.getString("billno")));
                continue;
            }
            templateMap.put(template.getPkValue(), template);
            // Failures are caught per template, so one bad template is logged and reported without
            // stopping the others.
            try {
                for (Date expectDate : getExpectDates(template, today, endDate)) {
                    collectBills.add(createCollectBill(template, expectDate));
                }
            } catch (Exception e) {
                logger.error(e);
                addError(template, template.getString("billno") + ":" + e.getMessage());
            }
        }
        // With no bills, only a message is set; errors recorded above still leave the result
        // failed.
        if (collectBills.isEmpty()) {
            operationResult.setMessage(ResManager.loadKDString("没有需要生成的单据",
                    "CronPlanCollectGenerateBillService_1", "tmc-fpm-business"));
            return;
        }
        // One batch through the save operation, so its validations apply and some bills can
        // succeed while others fail.
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", COLLECT_ENTITY,
                collectBills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!saveResult.isSuccess()) {
            operationResult.setSuccess(false);
            saveResult.getAllErrorOrValidateInfo().forEach(operationResult::addErrorInfo);
        }
        // Only bills that saved successfully are recorded and can advance a template's recent
        // date; the message counts only those bills.
        registerGeneratedBills(saveResult.getSuccessPkIds(), templateMap);
        operationResult.setMessage(String.format(ResManager.loadKDString("共生成单据%1$s张",
                "CronPlanCollectGenerateBillService_2", "tmc-fpm-business"), saveResult.getSuccessPkIds().size()));
    }

    /**
     * 计算模板在 [起始日期, 截止日期] 内的预估入账日期；起始日期为今天与最近记录预估入账日期次日中较晚者，
     * 截止日期不晚于模板截止日期
     */
    private List<Date> getExpectDates(DynamicObject template, Date today, Date endDate) {
        List<Date> expectDates = new ArrayList<>(8);
        Date firstExpectDate = template.getDate(CronPlanTemplateProp.HEAD_FIRST_EXPECT_DATE);
        // A template without a first expected date yields no dates.
        if (Objects.isNull(firstExpectDate)) {
            return expectDates;
        }
        firstExpectDate = WorkCalenderLoadUtils.getMidnightDateTime(firstExpectDate);
        // limitDate is the earlier of the window end and the template's expiry; a window end on
        // the 31st and an expiry on the 20th give the 20th.
        Date limitDate = endDate;
        Date expireDate = template.getDate(CronPlanTemplateProp.HEAD_EXPIRE_DATE);
        if (Objects.nonNull(expireDate) && WorkCalenderLoadUtils.getMidnightDateTime(expireDate).before(limitDate)) {
            limitDate = WorkCalenderLoadUtils.getMidnightDateTime(expireDate);
        }
        // The start is the later of today and the day after the recent expected date; today the
        // 10th and recent the 15th give the 16th, so dates already generated are skipped.
        Date startDate = today;
        Date recentDate = template.getDate(CronPlanTemplateProp.HEAD_RECENT_RECORD_EXPECT_DATE);
        if (Objects.nonNull(recentDate)) {
            Calendar recent = Calendar.getInstance();
            recent.setTime(WorkCalenderLoadUtils.getMidnightDateTime(recentDate));
            recent.add(Calendar.DAY_OF_MONTH, 1);
            if (recent.getTime().after(startDate)) {
                startDate = recent.getTime();
            }
        }
        InoutCycleEnum inoutCycleEnum = InoutCycleEnum.getByCode(template.getString(CronPlanTemplateProp.HEAD_INOUT_CYCLE));
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTime(firstExpectDate);
        // The repeat cycle is at least 1, so 0 or a negative value behaves as 1.
        int repeatCycle = Math.max(1, template.getInt(CronPlanTemplateProp.HEAD_REPEAT_CYCLE));
        InoutCycleEnum.InoutCycleDay inoutCycleDay = new InoutCycleEnum.InoutCycleDay(inoutCycleEnum,
                firstCalendar.get(Calendar.DAY_OF_MONTH), repeatCycle);
        // Mutable holder shared with getExpectDate; the loop changes nothing else, so it ends only
        // when the helper moves this reference past limitDate or returns a date beyond it.
        AtomicReference<Date> currentDateRef = new AtomicReference<>(startDate);
        Calendar calendar = Calendar.getInstance();
        while (!currentDateRef.get().after(limitDate)) {
            Date expectDate = inoutCycleDay.getExpectDate(firstExpectDate, currentDateRef, calendar);
            // limitDate itself is still accepted; the first date past it ends the list.
            if (expectDate.after(limitDate)) {
                break;
            }
            expectDates.add(expectDate);
        }
        return expectDates;
    }

    /**
     * 按模板生成收支计划归集单：复制模板的基本属性，计划日期、预估日期取预估入账日期
     */
    private DynamicObject createCollectBill(DynamicObject template, Date expectDate) {
        DynamicObject collectBill = TmcDataServiceHelper.newDynamicObject(COLLECT_ENTITY);
        for (Map.Entry<String, String> entry : CronPlanTemplateProp.GENERATE_FILED_MAP.entrySet()) {
            String sourceProp = entry.getKey();
            // An empty target name in the field map means the same field name on the bill.
            String targetProp = EmptyUtil.isEmpty(entry.getValue()) ? sourceProp : entry.getValue();
            // The template's pk goes into the mapped target; registerGeneratedBills finds a bill's
            // template through crontemplateid, so bills are registered only if this mapping fills
            // that field.
            if ("id".equals(sourceProp)) {
                collectBill.set(targetProp, template.getPkValue());
                continue;
            }
            // Map entries that name fields the template type lacks are skipped instead of failing.
            if (template.getDynamicObjectType().getProperty(sourceProp) != null) {
                collectBill.set(targetProp, template.get(sourceProp));
            }
        }
        // The expected date and the current plan date both take the generated date;
        // currentplandate is what registerGeneratedBills reads back.
        collectBill.set("expectdate", expectDate);
        collectBill.set("currentplandate", expectDate);
        collectBill.set("datasource", InoutCollectDataSourceEnum.CRON_PLAN.getCode());
        collectBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        collectBill.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        collectBill.set("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        collectBill.set("createtime", new Date());
        return collectBill;
    }

    /**
     * 在模板的生成记录中登记生成的单据，并更新最近记录预估入账日期
     */
    private void registerGeneratedBills(List<Object> successPkIds, Map<Object, DynamicObject> templateMap) {
        if (EmptyUtil.isEmpty(successPkIds)) {
            return;
        }
        // Re-reads the saved bills for their numbers and template link, ordered by plan date so
        // that entries are appended oldest first.
        DynamicObjectCollection generatedBills = QueryServiceHelper.query(COLLECT_ENTITY,
                String.join(",", "id", "billno", "crontemplateid", "currentplandate"),
                new QFilter[]{new QFilter("id", "in", successPkIds)}, "currentplandate");
        Date now = new Date();
        // Insertion-ordered set, so each changed template is saved once even when it received
        // several bills.
        Set<DynamicObject> changedTemplates = new LinkedHashSet<>(templateMap.size());
        for (DynamicObject generatedBill : generatedBills) {
            DynamicObject template = templateMap.get(generatedBill.getLong("crontemplateid"));
            // Bills whose template is not in this run's map are left unregistered.
            if (Objects.isNull(template)) {
                continue;
            }
            // Each saved bill adds one row to the template's record entry, holding its id, its
            // number and the shared timestamp.
            DynamicObject entry = template.getDynamicObjectCollection(CronPlanTemplateProp.ENTRY_ENTITY).addNew();
            entry.set(CronPlanTemplateProp.ENTRY_RELATE_BILL_ID, generatedBill.getLong("id"));
            entry.set(CronPlanTemplateProp.ENTRY_RELATE_BILL_NO, generatedBill.getString("billno"));
            entry.set(CronPlanTemplateProp.ENTRY_CREATE_TIME, now);
            Date planDate = generatedBill.getDate("currentplandate");
            Date recentDate = template.getDate(CronPlanTemplateProp.HEAD_RECENT_RECORD_EXPECT_DATE);
            // The recent date only moves forward: with recent the 10th, a bill dated the 15th sets
            // it to the 15th, and one dated the 8th leaves it unchanged.
            if (Objects.nonNull(planDate) && (Objects.isNull(recentDate) || planDate.after(recentDate))) {
                template.set(CronPlanTemplateProp.HEAD_RECENT_RECORD_EXPECT_DATE, planDate);
            }
            changedTemplates.add(template);
        }
        if (!changedTemplates.isEmpty()) {
            SaveServiceHelper.save(changedTemplates.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Each error ties a message to the template's pk and marks the whole operation failed.
     */
    private void addError(DynamicObject template, String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setPkValue(template.getPkValue());
        operationResult.addErrorInfo(operateErrorInfo);
        operationResult.setSuccess(false);
    }

    /**
     * 模板id：优先取操作变量中以逗号分隔的模板id，否则取操作选中的模板
     */
    private Set<Long> getTemplateIds(String templateIdStr, DynamicObject[] dataEntities) {
        // Variable ids are split, blanks are dropped and the rest trimmed; a piece that is not a
        // number throws NumberFormatException out of process. Duplicates collapse and the order is
        // kept.
        if (EmptyUtil.isNoEmpty(templateIdStr)) {
            return Arrays.stream(templateIdStr.split(CronPlanTemplateProp.FIELD_SEPARATOR))
                    .filter(EmptyUtil::isNoEmpty)
                    .map(s -> Long.valueOf(s.trim()))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        // No variable and no rows give an empty set, which process treats as nothing to do.
        if (Objects.isNull(dataEntities)) {
            return new LinkedHashSet<>(0);
        }
        return Arrays.stream(dataEntities)
                .map(dy -> (Long) dy.getPkValue())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Blank or unparsable input gives 30; a negative number is kept, which puts endDate before
     * today and yields no dates.
     */
    private int getFutureDays(String futureDaysStr) {
        if (EmptyUtil.isEmpty(futureDaysStr)) {
            return DEFAULT_FUTURE_DAYS;
        }
        try {
            return Integer.parseInt(futureDaysStr.trim());
        } catch (NumberFormatException e) {
            logger.error(e);
            return DEFAULT_FUTURE_DAYS;
        }
    }
}

/*
 * Blocks disabling a body system while bills tied to it are still in progress. A static list of
 * BillInProgressStatus entries describes each bill entity to check: its in-progress filter, the
 * field pointing at the body system, the fields to load, and a function that turns a found bill
 * into the error text. For each entity being disabled, canDisable walks that list in order and
 * adds the entity's primary key as a condition on a copy of the filter. It stops at the first
 * entity type that has a matching bill and records one error built from that bill.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 体系禁用校验
 */
public class BodySysMangeDisableValidator extends AbstractTmcBizOppValidator {

    /**
     * Filled once in the static block and then wrapped as unmodifiable. Its order is the order
     * canDisable checks, so a report in progress is reported before an adjustment.
     */
    private static List<BillInProgressStatus> BILL_IN_PROGRESS_STATUS_LIST;

    private static final Log logger = LogFactory.getLog(BodySysMangeDisableValidator.class);

    static {
        List<BillInProgressStatus> billInProgressStatusList = new ArrayList<BillInProgressStatus>(4);

        // 体系内编报组织申报中校验
        Set<String> planStatus = new HashSet<>(4);
        planStatus.add("A");
        // Reports count as in progress only while planstatus is A. Bills for this entry are
        // matched on the bodysys field and load id and reportperiod, so the message function can
        // read the period's name and its report type's name.
        QFilter reportInProgress = new QFilter("planstatus", "in", planStatus);
        billInProgressStatusList.add(new BillInProgressStatus(
                "fpm_report",
                reportInProgress, "bodysys",
                String.join(",","id", "reportperiod"),
                dy -> {
                    // For example, a period named P of report type T yields 【P】【T】 followed by the
                    // localized text. Both names come from reference objects, so reportperiod and
                    // its reporttype must be set on the loaded bill.
                    DynamicObject reportPeriod = dy.getDynamicObject("reportperiod");
                    DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
                   return "【"+reportPeriod.getString("name") + "】"+"【"+reportType.getString("name")
                           +"】"+ ResManager.loadKDString("已开启申报，暂不可进行禁用处理，请确认后再操作。", "BodySysMangeDisableValidator_0", "tmc-fpm-business");
                }
        ));

        // 体系内编报组织调整中校验
        billInProgressStatusList.add(new BillInProgressStatus(
                "fpm_reportplan_adjust",
                "bodysys",
                String.join(",","id", "reportperiod"),
                dy -> {
                    DynamicObject reportPeriod = dy.getDynamicObject("reportperiod");
                    DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
                   return "【"+reportPeriod.getString("name") + "】"+"【"+reportType.getString("name")
                           +"】"+ ResManager.loadKDString("已开启调整，暂不可进行禁用处理，请确认后再操作。", "BodySysMangeDisableValidator_0", "tmc-fpm-business");
                }
        ));

        BILL_IN_PROGRESS_STATUS_LIST = Collections.unmodifiableList(billInProgressStatusList);
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        extendedDataEntity.getDataEntity();
        for (ExtendedDataEntity entity : dataEntities) {
            canDisable(entity);
        }
    }

    private boolean canDisable(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        for (BillInProgressStatus billInProgressStatus : BILL_IN_PROGRESS_STATUS_LIST) {
            String entityNumber = billInProgressStatus.getEntityNumber();
            // getInProgressFilter hands back a copy, so the bodysys = primary key condition added
            // here stays off the shared static filter and does not pile up across entities or
            // calls.
            QFilter qFilter = billInProgressStatus.getInProgressFilter()
                    .and(billInProgressStatus.getBodySysFilterField(),"=",entity.getPkValue());
            logger.info("过滤条件：{}",qFilter);
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(entityNumber, billInProgressStatus.getSelectFields(), new QFilter[]{qFilter});
            // Only the first loaded bill feeds the message, so one error is added per entity
            // however many bills match. Later entries in the list are not checked once one
            // matches.
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                String errorMessage = billInProgressStatus.getDealFunction().apply(dynamicObjects[0]);
                addErrorMessage(dataEntity, errorMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * Built fresh on each call, so every BillInProgressStatus that uses it owns a separate filter
     * instance.
     */
    private static QFilter defaultQFilter(){
        Set<String> status = new HashSet<>(8);
        status.add("A");
        status.add("B");
        return new QFilter("billstatus","in",status);
    }


    /**
     * Describes one bill entity to look up. The constructors chain down to the five-argument one,
     * filling in defaultQFilter when no filter is given and "id" when no select fields are given.
     */
    static class BillInProgressStatus {
        // 实体
        private String entityNumber;
        // 单据进行中的状态
        private QFilter inProgressFilter;
        // 查询字段
        private String selectFields;
        // 查询预算体系字段名称
        private String bodySysFilterField;
        // 提示语
        private Function<DynamicObject,String> dealFunction;

        public BillInProgressStatus() {
        }

        public BillInProgressStatus(String entityNumber, String bodySysFilterField, Function<DynamicObject,String> dealFunction) {
            this(entityNumber, BodySysMangeDisableValidator.defaultQFilter(), bodySysFilterField, dealFunction);
        }

        public BillInProgressStatus(String entityNumber, String bodySysFilterField, String selectFields, Function<DynamicObject,String> dealFunction) {
            this(entityNumber, BodySysMangeDisableValidator.defaultQFilter(), bodySysFilterField, selectFields, dealFunction);
        }

        public BillInProgressStatus(String entityNumber, QFilter inProgressFilter, String bodySysFilterField, Function<DynamicObject,String> dealFunction) {
            this(entityNumber,inProgressFilter,bodySysFilterField,"id",dealFunction);
        }

        public BillInProgressStatus(String entityNumber, QFilter inProgressFilter, String bodySysFilterField,String selectFields, Function<DynamicObject,String> dealFunction) {
            this.entityNumber = entityNumber;
            this.inProgressFilter = inProgressFilter;
            this.bodySysFilterField=bodySysFilterField;
            this.selectFields = selectFields;
            this.dealFunction = dealFunction;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public QFilter getInProgressFilter() {
            return inProgressFilter.copy();
        }

        public void setInProgressFilter(QFilter inProgressFilter) {
            this.inProgressFilter = inProgressFilter;
        }

        public String getSelectFields() {
            return selectFields;
        }

        public void setSelectFields(String selectFields) {
            this.selectFields = selectFields;
        }

        public Function<DynamicObject, String> getDealFunction() {
            return dealFunction;
        }

        public void setDealFunction(Function<DynamicObject, String> dealFunction) {
            this.dealFunction = dealFunction;
        }

        public String getBodySysFilterField() {
            return bodySysFilterField;
        }

        public void setBodySysFilterField(String bodySysFilterField) {
            this.bodySysFilterField = bodySysFilterField;
        }
    }
}

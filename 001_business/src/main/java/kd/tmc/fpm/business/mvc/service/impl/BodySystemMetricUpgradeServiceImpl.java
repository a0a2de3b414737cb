/*
 * For every body system, makes sure a metric dimension and a set of preset metric members exist.
 * `updateData` loads all systems and passes each one to `doUpdate`. `doUpdate` loads or creates
 * the system's metric dimension. It then either corrects the `metricuse` value of preset members
 * that already exist, or builds a full preset set through `MetricFieldHelper.initMetricModels` and
 * saves it. `MetricFieldHelper` fills each new member from two static maps that are built once
 * when the class is initialized, one for formulas and one for localized descriptions.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.DimMemberFromEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberDataTypeEnum;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.MetricMemberUseTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 初始化新增的额度度量维度
 */
public class BodySystemMetricUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BodySystemMetricUpgradeServiceImpl.class);

    /**
     * Only the primary key is loaded for each system, because `doUpdate` reads nothing else from
     * the system object.
     */
    @Override
    public void updateData() {
        logger.info("[BodySystemUpgradeServiceImpl] >>>> 体系数据开始升级... ");
        // 查询所有体系
        String selectProp = "id";
        DynamicObject[] allSystem = TmcDataServiceHelper.load("fpm_bodysysmanage", selectProp, null);
        // A null or empty result ends the upgrade early; nothing is created or saved.
        if (allSystem == null || allSystem.length == 0) {
            logger.info("[BodySystemUpgradeServiceImpl] >>>> 体系数据升级结束, 体系查询为空");
            return;
        }
        // 升级每个体系下的数据(处理度量维度和预置度量)
        Arrays.stream(allSystem).forEach(item -> {
            // Each system is upgraded in its own try block, so an exception in one system is
            // logged and the loop moves on to the next. Work already saved for the failed system
            // stays saved.
            try {
                doUpdate(item);
            } catch (Exception e) {
                logger.error("[BodySystemUpgradeServiceImpl] >>>> ", e);
            }
        });
        // The logged count is the number of systems loaded, so systems that failed are counted
        // too.
        logger.info("[BodySystemUpgradeServiceImpl] >>>> 体系数据升级结束, 共计升级{}条数据... ", allSystem.length);
    }

    /**
     * 处理预置度量
     *
     * @param item 体系对象
     */
    private void doUpdate(DynamicObject item) {
        logger.info("[BodySystemUpgradeServiceImpl] >>>> 体系数据正在升级{}", item.getPkValue());
        // 判断体系下是否已存在度量维度
        boolean dimensionExist = TmcDataServiceHelper.exists("fpm_dimension", new QFilter[]{new QFilter("bodysystem", "=", item.getPkValue()), new QFilter("number", "=", DimsionEnums.METRIC.getNumber())});
        // The dimension is needed only when preset members are built, where each new member points
        // to it. A newly created dimension is therefore saved before any member is built.
        DynamicObject dimension;
        // 已存在则直接加载，不存在则创建度量维度
        if (dimensionExist) {
            logger.info("[BodySystemUpgradeServiceImpl] >>>> 体系{}已存在度量维度，维度无需升级 ", item.getPkValue());
            // 根据体系获取度量维度
            dimension = FpmDataServiceHelper.loadSingle("fpm_dimension",
                    new QFilter[]{new QFilter("bodysystem", "=", item.getPkValue()),
                            new QFilter("number", "=", DimsionEnums.METRIC.getNumber())});
        } else {
            // 初始化度量维度
            dimension = createDem(DimsionEnums.METRIC, item, DBServiceHelper.genGlobalLongId());
            // 保存度量维度对象
            TmcOperateServiceHelper.execOperate("save", "fpm_dimension", new DynamicObject[]{dimension}, OperateOption.create());
        }
        // 判断是否已存在预置度量成员，存在则只修正分配字段，不存在则初始化预置度量
        boolean exists = TmcDataServiceHelper.exists("fpm_member",
                new QFilter[]{new QFilter("bodysystem", "=", item.getPkValue()),
                        new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()),
                        new QFilter("preset", "=", Boolean.TRUE)});
        // The exists branch never reads `dimension`; it only repairs `metricuse` on the members
        // already present.
        if (exists) {
            logger.info("[BodySystemUpgradeServiceImpl] >>>> 体系{}已存在预置度量，预置度量无需升级 ", item.getPkValue());
            // 修复分配字段值为期望值 预置数据处理
            String prop = "id,metricuse,metricpresettype";
            // 体系下所有预置度量
            DynamicObject[] metricMembers = TmcDataServiceHelper.load("fpm_member", prop,
                    new QFilter[]{new QFilter("bodysystem", "=", item.getPkValue()),
                            new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()),
                            new QFilter("preset", "=", Boolean.TRUE)});
            // An empty load here returns without writing anything, even though the exists check
            // passed.
            if (metricMembers == null || metricMembers.length == 0) {
                return;
            }
            logger.info("[BodySystemUpgradeServiceImpl] >>>> 体系{}已存在预置度量，需处理错误预制数据 ", item.getPkValue());
            for (DynamicObject metricMember : metricMembers) {
                String type = metricMember.getString("metricpresettype");
                // `valueOf` needs the stored string to equal a constant name. A null or unmatched
                // value throws, which stops the remaining members of this system; members already
                // updated stay updated.
                TemplateMetricType templateMetricType = TemplateMetricType.valueOf(type);
                switch (templateMetricType) {
                    // Gives the same `metricuse` as `setDefaultMetricType` does for new members:
                    // LOCKAMT and ACTMAT map to EXECUTE.
                    case LOCKAMT:
                    case ACTMAT:
                        metricMember.set("metricuse", MetricMemberUseTypeEnum.EXECUTE.getValue());
                        break;
                    // REPORTPLANAMT and ORIGINALPLANAMT map to AUTH, again matching the defaults
                    // used for new members.
                    case REPORTPLANAMT:
                    case ORIGINALPLANAMT:
                        metricMember.set("metricuse", MetricMemberUseTypeEnum.AUTH.getValue());
                        break;
                    // Other types keep their stored `metricuse`, but every member, changed or not,
                    // is still written back one at a time after the switch.
                    default:
                        break;
                }
                // 更新分配字段
                SaveServiceHelper.update(metricMember);
            }
        } else {
            // 初始化度量列表
            List<DynamicObject> metricModels = MetricFieldHelper.initMetricModels(item, dimension);
            // 保存度量
            TmcDataServiceHelper.save(metricModels.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 初始化维度
     *
     * @param dimomsion 维度
     * @param bodySys   对应所属体系
     * @param id        维度id
     * @return 维度对象
     */
    private DynamicObject createDem(DimsionEnums dimomsion, DynamicObject bodySys, Long id) {
        DynamicObject dimAdd = BusinessDataServiceHelper.newDynamicObject(
                "fpm_dimension");
        dimAdd.set("basedata", dimomsion.getNumber());
        dimAdd.set("number", dimomsion.getNumber());
        dimAdd.set("name", dimomsion.getName());
        dimAdd.set("bodysystem", bodySys);
        // The new dimension starts as audited and enabled.
        dimAdd.set("status", BillStatusEnum.AUDIT.getValue());
        dimAdd.set("enable", 1);
        // The id is supplied by the caller rather than generated here.
        dimAdd.set("id", id);
        if (dimomsion == DimsionEnums.ORG) {
            dimAdd.set("basedatabiz", "08");
            dimAdd.set("memberfrom", DimMemberFromEnum.BASE_INFO.getCode());
            dimAdd.set("relbasedata", "bos_org");
        }
        if (dimomsion == DimsionEnums.PERIOD) {
            dimAdd.set("memberfrom", DimMemberFromEnum.CUSTOM.getCode());
        }
        if (dimomsion == DimsionEnums.CURRENCY) {
            dimAdd.set("memberfrom", DimMemberFromEnum.BASE_INFO.getCode());
            dimAdd.set("relbasedata", "bd_currency");
        }
        // SUBJECT and METRIC take their members from base info but set no `relbasedata`, unlike
        // ORG and CURRENCY.
        if (dimomsion == DimsionEnums.SUBJECT || dimomsion == DimsionEnums.METRIC) {
            dimAdd.set("memberfrom", DimMemberFromEnum.BASE_INFO.getCode());
        }
        return dimAdd;
    }

    /**
     * 额度度量字段初始化
     */
    static class MetricFieldHelper {

        /**
         * Maps an analyse metric type to a pair of the same formula in two forms: the left side is
         * built from enum values and the right side from display names. Only five types have
         * entries.
         */
        private final static Map<TemplateMetricType, Pair<String, String>> FORMULA_MAP = new HashMap<>(8);
        /**
         * Descriptions are looked up through `ResManager` once, at class initialization, and the
         * same strings are reused for every system after that.
         */
        private final static Map<TemplateMetricType, String> DESC_MAP = new HashMap<>(16);

        static {
            // ADJUSTAMT is plan quota minus report quota.
            FORMULA_MAP.put(TemplateMetricType.ADJUSTAMT, Pair.of(ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue() +
                            "-" + ReportValueFormulaTypeEnum.REPORT_QUOTA.getValue(), ReportValueFormulaTypeEnum.PLAN_QUOTA.getName() +
                            "-" + ReportValueFormulaTypeEnum.REPORT_QUOTA.getName()));
            // AVAILABLEAMT is plan quota minus pre-occupied quota minus executed quota.
            FORMULA_MAP.put(TemplateMetricType.AVAILABLEAMT, Pair.of(ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue() +
                            "-" + ReportValueFormulaTypeEnum.PRE_QUOTA.getValue() + "-" + ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getValue(),
                    ReportValueFormulaTypeEnum.PLAN_QUOTA.getName() + "-" + ReportValueFormulaTypeEnum.PRE_QUOTA.getName()
                            + "-" + ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getName()));
            // EXECUTEAMT is plan quota minus executed quota.
            FORMULA_MAP.put(TemplateMetricType.EXECUTEAMT, Pair.of(ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue() +
                            "-" + ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getValue(),
                    ReportValueFormulaTypeEnum.PLAN_QUOTA.getName() + "-" + ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getName()));
            // EXECUTEPERCENT is executed quota divided by plan quota.
            FORMULA_MAP.put(TemplateMetricType.EXECUTEPERCENT, Pair.of(ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getValue()
                            + "/" + ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue(),
                    ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getName() + "/" + ReportValueFormulaTypeEnum.PLAN_QUOTA.getName()));
            // DEVIATIONPERCENT is (plan quota minus executed quota) divided by plan quota.
            FORMULA_MAP.put(TemplateMetricType.DEVIATIONPERCENT, Pair.of("(" + ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue() +
                            "-" + ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getValue() + ")" +
                            "/" + ReportValueFormulaTypeEnum.PLAN_QUOTA.getValue(),
                    "(" + ReportValueFormulaTypeEnum.PLAN_QUOTA.getName() + "-" +
                            ReportValueFormulaTypeEnum.EXECUTED_QUOTA.getName() + ")/"
                            + ReportValueFormulaTypeEnum.PLAN_QUOTA.getName()));

            DESC_MAP.put(TemplateMetricType.PLANAMT, ResManager.loadKDString("最新生效的计划额度", "BodySystemMetricUpgradeServiceImpl_0", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.REPORTPLANAMT, ResManager.loadKDString("下级主体往上上报的额度", "BodySystemMetricUpgradeServiceImpl_1", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.ORIGINALPLANAMT, ResManager.loadKDString("审批核定后的额度", "BodySystemMetricUpgradeServiceImpl_2", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.PLANREFERENCEAMT, ResManager.loadKDString("从业务端智能抓取生成的额度", "BodySystemMetricUpgradeServiceImpl_3", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.LOCKAMT, ResManager.loadKDString("预占数", "BodySystemMetricUpgradeServiceImpl_4", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.ACTMAT, ResManager.loadKDString("实占数", "BodySystemMetricUpgradeServiceImpl_5", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.ADJUSTAMT, ResManager.loadKDString("本期调整的合计总额", "BodySystemMetricUpgradeServiceImpl_6", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.AVAILABLEAMT, ResManager.loadKDString("生效计划的剩余未使用额度", "BodySystemMetricUpgradeServiceImpl_7", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.EXECUTEAMT, ResManager.loadKDString("未实际执行的剩余额度", "BodySystemMetricUpgradeServiceImpl_8", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.EXECUTEPERCENT, ResManager.loadKDString("执行率", "BodySystemMetricUpgradeServiceImpl_9", "tmc-fpm-business"));
            DESC_MAP.put(TemplateMetricType.DEVIATIONPERCENT, ResManager.loadKDString("偏差率", "BodySystemMetricUpgradeServiceImpl_10", "tmc-fpm-business"));
        }

        /**
         * 初始化度量模型集合
         *
         * @param model     体系对象
         * @param dimension 度量维度
         * @return List<DynamicObject> 度量模型集合
         */
        public static List<DynamicObject> initMetricModels(DynamicObject model, DynamicObject dimension) {
            // Creates one member for each `TemplateMetricType` except CUSTOM, in enum declaration
            // order. Numbering starts at 1, so the first two members are M001 and M002.
            List<DynamicObject> metricList = new ArrayList<>(16);
            // 非自定义
            List<TemplateMetricType> allPreSetMetric = Arrays.stream(TemplateMetricType.values()).
                    filter(item -> TemplateMetricType.CUSTOM != item).collect(Collectors.toList());
            int index = 1;
            for (TemplateMetricType metricType : allPreSetMetric) {
                // `createMetricObject` fills the fields every member shares;
                // `setDefaultMetricType` then fills the fields that depend on the type.
                DynamicObject metric = createMetricObject(model, dimension, index);
                // 设置默认的额度度量默认类型
                setDefaultMetricType(metricType, metric);
                metricList.add(metric);
                index++;
            }
            return metricList;
        }

        private static void setDefaultMetricType(TemplateMetricType metricType, DynamicObject metric) {
            // The five ANALYSE types are exactly the five keys of `FORMULA_MAP`; every other type
            // is BASE.
            if (TemplateMetricType.ADJUSTAMT == metricType
                    || TemplateMetricType.AVAILABLEAMT == metricType
                    || TemplateMetricType.EXECUTEAMT == metricType
                    || TemplateMetricType.EXECUTEPERCENT == metricType
                    || TemplateMetricType.DEVIATIONPERCENT == metricType) {
                metric.set("metrictype", MetricMemberTypeEnum.ANALYSE.getValue());
            } else {
                metric.set("metrictype", MetricMemberTypeEnum.BASE.getValue());
            }
            // Plan-like types get AUTH, LOCKAMT and ACTMAT get EXECUTE, and all remaining types
            // get SELECT. For example, ADJUSTAMT ends up as ANALYSE, SELECT and MONEY.
            if (TemplateMetricType.PLANREFERENCEAMT == metricType
                    || TemplateMetricType.PLANAMT == metricType
                    || TemplateMetricType.REPORTPLANAMT == metricType
                    || TemplateMetricType.ORIGINALPLANAMT == metricType) {
                metric.set("metricuse", MetricMemberUseTypeEnum.AUTH.getValue());
            } else if (TemplateMetricType.LOCKAMT == metricType
                    || TemplateMetricType.ACTMAT == metricType) {
                metric.set("metricuse", MetricMemberUseTypeEnum.EXECUTE.getValue());
            } else {
                metric.set("metricuse", MetricMemberUseTypeEnum.SELECT.getValue());
            }
            // Only the two rate types use the PERCENT data type; every other type is money.
            if (TemplateMetricType.EXECUTEPERCENT == metricType
                    || TemplateMetricType.DEVIATIONPERCENT == metricType) {
                metric.set("metricdatatype", MetricMemberDataTypeEnum.PERCENT.getValue());
            } else {
                metric.set("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
            }
            metric.set("name", metricType.getName());
            metric.set("fullname", metricType.getName());
            Pair<String, String> formulaPair = FORMULA_MAP.get(metricType);
            // The display-name formula goes to `computeformula` and the value formula to
            // `computeformulavalue_tag`. A type with no map entry gets an empty string in both
            // fields.
            metric.set("computeformula", Optional.ofNullable(formulaPair).map(Pair::getRight).orElse(""));
            metric.set("computeformulavalue_tag", Optional.ofNullable(formulaPair).map(Pair::getLeft).orElse(""));
            metric.set("description", DESC_MAP.get(metricType));
            // Stores the type's code.
            metric.set("metricpresettype", metricType.getCode());
        }

        /**
         * 创建度量对象
         *
         * @param model     所属体系
         * @param dimension 源维度
         * @param index     行号
         * @return 体系下度量
         */
        private static DynamicObject createMetricObject(DynamicObject model, DynamicObject dimension, int index) {
            // The number is "M0" followed by the index padded to two digits. Index 3 gives M003,
            // index 12 gives M012, and index 100 would give M0100.
            String indexStr = String.valueOf(index);
            StringBuilder number = new StringBuilder("M0");
            if (indexStr.length() >= 2) {
                number.append(indexStr);
            } else {
                number.append("0").append(indexStr);
            }
            DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
            dynamicObject.set("bodysystem", model.getPkValue());
            dynamicObject.set("number", number.toString());
            dynamicObject.set("preset", true);
            dynamicObject.set("enable", "1");
            // Creator and modifier are both the current user from the request context, and each
            // timestamp is a separate `new Date()`.
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("dimension", dimension);
            dynamicObject.set("status", "C");
            // Every preset member is a level-1 leaf with parent 0, so its long number equals its
            // number.
            dynamicObject.set("level", 1);
            dynamicObject.set("isleaf", 1);
            dynamicObject.set("parent", 0L);
            dynamicObject.set("dimtype", DimsionEnums.METRIC.getNumber());
            dynamicObject.set("longnumber", number.toString());
            // Each member gets a freshly generated global id before it is saved.
            dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            // 以纳秒时间记录创建顺序
            dynamicObject.set("serial", System.nanoTime());
            return dynamicObject;
        }
    }
}

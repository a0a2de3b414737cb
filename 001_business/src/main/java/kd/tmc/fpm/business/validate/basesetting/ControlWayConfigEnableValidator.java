/*
 * Checks configurations being enabled against every control configuration that is already enabled
 * for the same body systems. It loads the configurations in the batch once, then collects the
 * claimed combinations of the enabled ones into a shared set of ExistObj keys. Each key is a
 * report type, a report org (null when the configuration has no entries) and a body system. Each
 * entity being enabled is checked against that set in batch order. If none of its combinations is
 * taken, they are added to the set, so a later entity in the same batch that claims one of them
 * fails.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * 控制策略启用校验
 **/
public class ControlWayConfigEnableValidator extends AbstractTmcBizOppValidator {


    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Only the primary keys are taken from the incoming entities; the fields actually checked
        // come from the stored records loaded next.
        Object[] objects = Arrays.stream(dataEntity).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getPkValue()).toArray();
        // 加载当前操作的数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType("fpm_controlwayconfig"));
        Map<Object, DynamicObject> dynamicObjectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // Each loaded configuration must have a body system set, otherwise getPkValue is called on
        // null here.
        List<Object> bodySysIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getDynamicObject("bodysys").getPkValue()).collect(Collectors.toList());
        List<Object> reportOrgIdList = Arrays.stream(dynamicObjects).flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream()).map(dynamicObject -> dynamicObject.get("entry_reportorg.id")).collect(Collectors.toList());
        // Candidates are configurations with an entry for one of the batch's report orgs, or with
        // a null report org. Entity-level equality later decides which candidates really clash.
        QFilter qFilter = new QFilter("entryentity.entry_reportorg", "in", reportOrgIdList).or(new QFilter("entryentity.entry_reportorg", "=", null));
        // Both filters in the array below must hold, so only enabled configurations under one of
        // the batch's body systems are loaded.
        QFilter enableBodySysFilter = new QFilter("bodysys", "in", bodySysIds).and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjectExist = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id", new QFilter[]{qFilter, enableBodySysFilter});
        Object[] ids = Arrays.stream(dynamicObjectExist).map(object -> object.getPkValue()).toArray();
        // The first load selected only id, while getExistObj reads the body system, report types,
        // entries and number. The matches are therefore reloaded with the full entity type.
        dynamicObjectExist = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fpm_controlwayconfig"));

        // 之前已经存在的数据内容，封装实体（编报主体 受控编报类型）
        Set<ExistObj> existObjSet = Arrays.stream(dynamicObjectExist).flatMap(dynamicObject -> ExistObj.getExistObj(dynamicObject).stream()).collect(Collectors.toSet());

        // 逐条校验
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            // Every entity is checked, and each failing entity gets its own error.
            if (!checkBeforeEnable(extendedDataEntity, dynamicObjectMap, existObjSet)) {
                continue;
            }
        }
    }

    /**
     * Returns true when the entity may be enabled; on a clash it records one error on that entity
     * and returns false.
     */
    private boolean checkBeforeEnable(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> dynamicObjectMap, Set<ExistObj> existObjSet) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        DynamicObject dynamicObject = dynamicObjectMap.get(pkValue);
        // 如果是当前启用状态，不需要校验
        boolean enable = dynamicObject.getBoolean("enable");
        // A configuration that is already enabled adds no new combinations here. Its stored
        // combinations were picked up by the query when they matched.
        if (enable) {
            return true;
        }
        // 判断当前策略的编报主体、受控编报类型组合是否已被可用策略占用
        Set<ExistObj> needJudgeSet = ExistObj.getExistObj(dynamicObject);
        // Example: enabled configuration A has body system S, report type T and no entries, giving
        // key (T, null, S). B, being enabled with the same S and T and also no entries, builds the
        // same key and fails. If B had an entry for org O, its key (T, O, S) would not match, and
        // B would pass.
        ExistObj exist = ExistObj.exist(existObjSet, needJudgeSet);

        if (Objects.isNull(exist)) {
            // Combinations of a passing entity are claimed for the rest of the batch.
            existObjSet.addAll(needJudgeSet);
            return true;
        }
        // The message joins the current entity's number with the report type, org and
        // configuration number carried by the existing key.
        addErrorMessage(extendedDataEntity, exist.getNotifyMessage(dataEntity.getString("number")));
        return false;
    }

    /**
     * Returns false; both messages built by ExistObj already contain the current configuration
     * number.
     */
    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    /**
     * One claimed combination. Only reportTyeId, reportOrgId and bodySysId take part in equality;
     * the numbers and names are carried only to build the error message.
     */
    static class ExistObj {
        private Object reportTyeId;
        private Object reportOrgId;

        private String reportTypeNumber;
        private String reportOrgName;
        private String configNumber;

        private Object bodySysId;

        private String bodySysNumber;

        public Object getReportTyeId() {
            return reportTyeId;
        }

        public void setReportTyeId(Object reportTyeId) {
            this.reportTyeId = reportTyeId;
        }

        public Object getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Object reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public String getReportTypeNumber() {
            return reportTypeNumber;
        }

        public void setReportTypeNumber(String reportTypeNumber) {
            this.reportTypeNumber = reportTypeNumber;
        }

        public String getReportOrgName() {
            return reportOrgName;
        }

        public void setReportOrgName(String reportOrgName) {
            this.reportOrgName = reportOrgName;
        }

        public String getConfigNumber() {
            return configNumber;
        }

        public void setConfigNumber(String configNumber) {
            this.configNumber = configNumber;
        }

        public Object getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Object bodySysId) {
            this.bodySysId = bodySysId;
        }

        public String getBodySysNumber() {
            return bodySysNumber;
        }

        public void setBodySysNumber(String bodySysNumber) {
            this.bodySysNumber = bodySysNumber;
        }

        /**
         * Leaves reportOrgId null, which marks a configuration without report-org entries.
         * getNotifyMessage uses that null to pick the message without an org.
         */
        public ExistObj(Object reportTyeId, String reportTypeNumber, String configNumber, Object bodySysId, String bodySysNumber) {
            this.reportTyeId = reportTyeId;
            this.reportTypeNumber = reportTypeNumber;
            this.configNumber = configNumber;
            this.bodySysId = bodySysId;
            this.bodySysNumber = bodySysNumber;
        }

        public ExistObj(Object reportTyeId, Object reportOrgId, String reportTypeNumber, String reportOrgName, String configNumber, Object bodySysId, String bodySysNumber) {
            this.reportTyeId = reportTyeId;
            this.reportOrgId = reportOrgId;
            this.reportTypeNumber = reportTypeNumber;
            this.reportOrgName = reportOrgName;
            this.configNumber = configNumber;
            this.bodySysId = bodySysId;
            this.bodySysNumber = bodySysNumber;
        }

        public ExistObj() {
        }

        /**
         * A null reportOrgId selects the message without an org; otherwise the message names the
         * org as well.
         */
        public String getNotifyMessage(String currentNumber) {
            if (Objects.isNull(reportOrgId)) {
                return String.format(ResManager.loadKDString("编码为【%1$s】的控制策略启用失败，受控编报类型【%2$s】已存在“可用”状态下的控制策略【%3$s】，请确认后再操作！",
                        "ControlWayConfigEnableValidator_0", "tmc-fpm-business"), currentNumber, reportTypeNumber, configNumber);
            }
            String errorMessage = String.format(ResManager.loadKDString("启用失败，编码为【%1$s】适用编报主体【%2$s】受控编报类型【%3$s】已存在“可用”状态下的控制策略【%4$s】，请确认后再操作！",
                    "ControlWayConfigEnableValidator_1", "tmc-fpm-business"), currentNumber, reportOrgName, reportTypeNumber, configNumber);
            return errorMessage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExistObj existObj = (ExistObj) o;
            return Objects.equals(reportTyeId, existObj.reportTyeId) &&
                    Objects.equals(reportOrgId, existObj.reportOrgId) &&
                    Objects.equals(bodySysId, existObj.bodySysId)
                    ;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so set lookups and equality agree.
            return Objects.hash(reportTyeId, reportOrgId, bodySysId);
        }

        /**
         * 获取当前控制策略的编报主体与受控编报类型组合
         * @param dynamicObject
         */
        public static Set<ExistObj> getExistObj(DynamicObject dynamicObject) {
            // Builds the cross product of report types and entry report orgs. Example: 2 report
            // types and 3 entries give 6 keys, while 2 report types and no entries give 2 keys
            // with a null org.
            DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
            List<DynamicObject> reportTypeList = dynamicObject.getDynamicObjectCollection("reporttype").stream().map(dy ->
                    dy.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            String configNumber = dynamicObject.getString("number");
            Object bodySysId = bodySys.getPkValue();
            String bodySysNumber = bodySys.getString("number");
            int size = reportTypeList.size();
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                Set<ExistObj> existObjSet = new HashSet<>(size);
                for (DynamicObject reportType : reportTypeList) {
                    // In this branch the key stores the report type's number for the message.
                    existObjSet.add(new ExistObj(reportType.getPkValue(), reportType.getString("number"), configNumber, bodySysId, bodySysNumber));
                }
                return existObjSet;
            }

            // Capacity is sized to the full cross product.
            Set<ExistObj> existObjSet = new HashSet<>(size * dynamicObjectCollection.size());
            for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
                DynamicObject reportOrg = entryDynamicObject.getDynamicObject("entry_reportorg");
                Object reportOrgId = reportOrg.getPkValue();
                String reportOrgName = reportOrg.getString("name");
                for (DynamicObject report : reportTypeList) {
                    // Here the report type's name, not its number, goes into reportTypeNumber. The
                    // message therefore shows the name when an org is present.
                    existObjSet.add(new ExistObj(report.getPkValue(), reportOrgId, report.getString("name"), reportOrgName, configNumber, bodySysId, bodySysNumber));
                }
            }
            return existObjSet;
        }

        /**
         * 判断集合中是否存在存在的对象
         * @param existObjSet
         * @param needJudgeSet
         * @return
         */
        public static ExistObj exist(Set<ExistObj> existObjSet, Set<ExistObj> needJudgeSet) {
            // When several combinations clash, the one reported depends on the HashSet iteration
            // order of needJudgeSet.
            for (ExistObj existObj : needJudgeSet) {
                // The scan returns the member of existObjSet, not the probe itself. That way the
                // message carries the existing configuration's number and names.
                ExistObj orElse = existObjSet.stream().filter(existObj::equals).findFirst().orElse(null);
                if (Objects.nonNull(orElse)) {
                    return orElse;
                }
            }
            return null;
        }
    }
}

/*
 * Checks the execute-time settings of each entity before save, adding at most one error per
 * entity. For every entry collection listed in ExecuteTimeProp, rows are grouped by their business
 * bill's primary key into one ExecuteTimeEntity. That entity collects an OperatorValue for each
 * comma-separated operation code in each configured timing field. Rows of the actual-occupation
 * entry also need a release-amount field whenever a release timing is set. Once all rows are
 * gathered, each ExecuteTimeEntity reports either a timing that lacks its prerequisite timing or
 * an operation code bound to more than one timing, and the first problem found ends the checks for
 * that entity.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

public class ExecuteTimeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // Every entity in the batch is checked, so each failing entity gets its own error
            // message.
            if (!checkBeforeSave(extendedDataEntity)) {
                continue;
            }
        }
    }

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    /**
     * Returns false as soon as one error has been added for the entity, so a missing
     * release-amount field hides any timing conflicts of the same entity; true means no error was
     * added.
     */
    private boolean checkBeforeSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Inverts the name-to-field map so each timing field key leads back to its timing name,
        // the key that getDependsOn, MAP and DEPENDS_ON_MESSAGE use; Collectors.toMap throws
        // IllegalStateException if two names share one field key.
        Map<String, String> operatorValueNameMap = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        // Keyed by business bill primary key, so rows for the same bill from different entry
        // collections merge into one ExecuteTimeEntity and their timings are checked together.
        Map<Object, ExecuteTimeEntity> executeTimeEntityMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> entry : ExecuteTimeProp.ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.entrySet()) {
            Set<String> operatorCodeSet = entry.getValue();
            String entryEntityName = entry.getKey();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(entryEntityName);
            // 遍历明细数据，校验绑定维度是否都填写了，以及节点配置是否冲突
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject businessBill = dynamicObject.getDynamicObject(ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName));
                String businessBillName = businessBill.getString("name");
                Object pkValue = businessBill.getPkValue();
                ExecuteTimeEntity executeTimeEntity = executeTimeEntityMap.get(pkValue);
                if (Objects.isNull(executeTimeEntity)) {
                    executeTimeEntity = new ExecuteTimeEntity(businessBillName, pkValue);
                    executeTimeEntityMap.put(pkValue, executeTimeEntity);
                }
                // 添加维度-维度值信息
                for (String keyField : operatorCodeSet) {
                    String operatorNameField = operatorValueNameMap.get(keyField);
                    String keyString = dynamicObject.getString(keyField);
                    // An empty field adds nothing, so an unset timing later counts as missing when
                    // another timing depends on it.
                    if (EmptyUtil.isEmpty(keyString)) {
                        continue;
                    }
                    // 以逗号为分割符拆分字符串为数组
                    String[] split = keyString.split(",");
                    // For example, a field holding "submit,audit" adds two OperatorValues with the
                    // same timing name and the values "submit" and "audit".
                    for (String key : split) {
                        executeTimeEntity.getOperatorValueList().add(new OperatorValue(operatorNameField, key, getDependsOn(operatorNameField)));
                    }
                }
                // 设置了更新/释放实占时机时，实占返还（释放）金额取值必填
                if (StringUtils.equals(entryEntityName, "entryentity_actual")) {
                    if (EmptyUtil.isNoEmpty(dynamicObject.getString("entry_releaseacltimecode"))
                            && EmptyUtil.isEmpty(dynamicObject.getString("entry_factbackamountfield"))) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("【%1$s】实占返还（释放）金额取值不能为空。", "ExecuteTimeSaveValidator_0", "tmc-fpm-business", new Object[0]), businessBillName));
                        // Returning here skips the remaining rows and the conflict check for this
                        // entity.
                        return false;
                    }

                }
            }
        }

        // 校验维度配置是否有冲突
        for (ExecuteTimeEntity executeTimeEntity : executeTimeEntityMap.values()) {
            // getErrorMessage returns null when the bill passes; because the map is a HashMap,
            // which bill is reported when several fail is not fixed.
            String errorMessage = executeTimeEntity.getErrorMessage();
            if (Objects.isNull(errorMessage)) {
                continue;
            }
            // 添加错误信息并返回false
            addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }
        return true;
    }

    /**
     * 获取当前维度的依赖项
     */
    private static String[] getDependsOn(String keyName) {
        // Returns the timing names that must also be set on the same bill: both preemption
        // follow-ups need the preemption timing, and both actual-deduction follow-ups need the
        // actual-deduction timing. Any other timing has no prerequisite and gets null, which
        // getErrorMessage skips.
        switch (keyName) {
            case "entry_unpreempted":

                return new String[]{"entry_preemptedtime"};
            case "entry_release":

                return new String[]{"entry_preemptedtime"};
            case "entry_unacldeduction":

                return new String[]{"entry_acldeduction"};
            case "entry_releaseacltime":

                return new String[]{"entry_acldeduction"};
            default:
                return null;
        }
    }

    /**
     * Collects every timing and operation pair found across the entry rows of one business bill.
     * The caller appends to the list returned by getOperatorValueList, and getErrorMessage
     * evaluates it once all rows are read.
     */
    static class ExecuteTimeEntity {
        /**
         * 业务单据名称
         */
        private String businessBillName;

        /**
         * 业务单据主键id
         */
        private Object businessBIllId;

        private List<OperatorValue> operatorValueList;

        public ExecuteTimeEntity(String businessBillName, Object businessBIllId) {
            this.businessBillName = businessBillName;
            this.businessBIllId = businessBIllId;
            operatorValueList = new ArrayList<>(16);
        }

        /**
         * 所有的节点
         */
        private static Map<String, String> MAP = new HashMap<>();

        /**
         * 顺序操作的依赖信息
         */
        private static Map<String, String> DEPENDS_ON_MESSAGE = new HashMap<>();

        /**
         * 字段拼接分隔符
         */
        private final static String FIELD_SEPARATOR = "、";

        static {
            // MAP supplies the display label of each timing for the conflict message;
            // DEPENDS_ON_MESSAGE has a format only for the four timings that getDependsOn gives
            // prerequisites to, each taking the bill name as %1$s.
            MAP.put("entry_preemptedtime", ResManager.loadKDString("预占时机", "ExecuteTimeSaveValidator_1", "tmc-fpm-business", new Object[0]));
            MAP.put("entry_unpreempted", ResManager.loadKDString("取消预占时机", "ExecuteTimeSaveValidator_2", "tmc-fpm-business", new Object[0]));
            MAP.put("entry_release", ResManager.loadKDString("释放预占时机", "ExecuteTimeSaveValidator_3", "tmc-fpm-business", new Object[0]));
            MAP.put("entry_acldeduction", ResManager.loadKDString("实占（实际扣减）时机", "ExecuteTimeSaveValidator_4", "tmc-fpm-business", new Object[0]));
            MAP.put("entry_unacldeduction", ResManager.loadKDString("取消实占（实际扣减）时机", "ExecuteTimeSaveValidator_5", "tmc-fpm-business", new Object[0]));
            MAP.put("entry_releaseacltime", ResManager.loadKDString("更新/释放实占（实际扣减）时机", "ExecuteTimeSaveValidator_6", "tmc-fpm-business", new Object[0]));

            DEPENDS_ON_MESSAGE.put("entry_unpreempted", ResManager.loadKDString("保存失败，请先设置业务单据【%1$s】的预占记录操作时机", "ExecuteTimeSaveValidator_7", "tmc-fpm-business", new Object[0]));
            DEPENDS_ON_MESSAGE.put("entry_release", ResManager.loadKDString("保存失败，请先设置业务单据【%1$s】的预占记录操作时机", "ExecuteTimeSaveValidator_8", "tmc-fpm-business", new Object[0]));
            DEPENDS_ON_MESSAGE.put("entry_unacldeduction", ResManager.loadKDString("保存失败，请先设置业务单据【%1$s】的实占（实际扣减）操作时机", "ExecuteTimeSaveValidator_9", "tmc-fpm-business", new Object[0]));
            DEPENDS_ON_MESSAGE.put("entry_releaseacltime", ResManager.loadKDString("保存失败，请先设置业务单据【%1$s】的实占（实际扣减）操作时机", "ExecuteTimeSaveValidator_10", "tmc-fpm-business", new Object[0]));
        }

        public String getBusinessBillName() {
            return businessBillName;
        }

        public void setBusinessBillName(String businessBillName) {
            this.businessBillName = businessBillName;
        }

        public Object getBusinessBIllId() {
            return businessBIllId;
        }

        public void setBusinessBIllId(Object businessBIllId) {
            this.businessBIllId = businessBIllId;
        }

        public List<OperatorValue> getOperatorValueList() {
            return operatorValueList;
        }

        public void setOperatorValueList(List<OperatorValue> operatorValueList) {
            this.operatorValueList = operatorValueList;
        }

        /**
         * Returns the first problem as a formatted message, or null if there is none. Prerequisite
         * checks run first and return immediately; only after they pass is the list searched for
         * duplicate operation values. Example: a bill with only an entry_release value has no
         * entry_preemptedtime group, so the preemption message is returned with the bill name.
         */
        public String getErrorMessage() {
            // 按照维度字段名分组
            Map<String, List<OperatorValue>> operatorValueMap = operatorValueList.stream().collect(Collectors.groupingBy(OperatorValue::getName));

            // 校验维度前后顺序是否配置正确
            for (OperatorValue operatorValue : operatorValueList) {
                String[] dependsOn = operatorValue.getDependsOn();
                if (Objects.isNull(dependsOn)) {
                    continue;
                }

                // 存在依赖的遍历依赖项
                for (String key : dependsOn) {
                    // 依赖项为空则提示错误信息
                    List<OperatorValue> operatorValues = operatorValueMap.get(key);
                    if (EmptyUtil.isEmpty(operatorValues)) {
                        return String.format(DEPENDS_ON_MESSAGE.get(operatorValue.getName()), this.getBusinessBillName());
                    }
                }
            }

            // 按照维度值的值分组，若按照维度值分组后有两个及以上的维度值说明配置了同一个值
            Map<String, List<OperatorValue>> groupMap = operatorValueList.stream().collect(Collectors.groupingBy(OperatorValue::getValue));
            // Example: if entry_preemptedtime and entry_acldeduction are both set to "audit", they
            // form a group of two and both labels are appended as "label、label"; the same value
            // listed twice in one field also forms a group of two.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<OperatorValue>> entry : groupMap.entrySet()) {
                List<OperatorValue> entryValue = entry.getValue();
                if (entryValue.size() <= 1) {
                    continue;
                }
                // 维度配置冲突
                for (OperatorValue operatorValue : entryValue) {
                    sb.append(MAP.get(operatorValue.getName())).append(FIELD_SEPARATOR);
                }
                // Only the first conflicting group is reported; with groupingBy's HashMap, which
                // group comes first among several is not fixed.
                break;
            }
            if (sb.length() > 0) {
                // Drops the trailing separator, which is one character long.
                sb.deleteCharAt(sb.length() - 1);
                return String.format(ResManager.loadKDString("保存失败，业务单据各项执行时机不可以绑定在同一个操作上。请检查业务单据【%1$s】对应的“%2$s”时机操作选项！", "ExecuteTimeSaveValidator_11", "tmc-fpm-business", new Object[0]),
                        this.businessBillName, sb);
            }
            return null;
        }
    }

    /**
     * Pairs one timing name with one operation value, plus the timing names it requires (null when
     * none).
     */
    static class OperatorValue {
        /**
         * 维度字段名
         */
        private String name;

        /**
         * 维度字段值
         */
        private String value;
        /**
         * 依赖项
         */
        private String[] dependsOn;

        public OperatorValue(String name, String value, String[] dependsOn) {
            this.name = name;
            this.value = value;
            this.dependsOn = dependsOn;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String[] getDependsOn() {
            return dependsOn;
        }

        public void setDependsOn(String[] dependsOn) {
            this.dependsOn = dependsOn;
        }
    }

}

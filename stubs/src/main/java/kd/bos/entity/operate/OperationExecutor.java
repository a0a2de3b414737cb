/*
 * The public execute wraps the private one so that, while recording is on for the thread, each run
 * is added to the thread's list even when the run throws. Rows passed as DynamicObjects are used
 * as given. Primary keys are loaded in one query and put back in the order of the keys, with a key
 * that repeats or has no stored row appearing at most once. Success keys are checked against error
 * infos by their string form, so a Long key and a String key with the same digits count as the
 * same key.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

/**
 * Stand-in for the host platform's operation engine. Running operation K on entity E:
 * <ol>
 * <li>find K's type, op services and validators in {@link OperationBindings};</li>
 * <li>take the given rows, or load the rows of the given primary keys with the fields the op
 * services and validators select (plus id, bill number and the fields the operation sets);</li>
 * <li>run every validator on the rows; a row with an error message is stopped, a fatal error
 * stops all rows;</li>
 * <li>for the rows left: op services' beforeProcess; then in one transaction the operation's
 * field effect (submit/audit/... set the status field, enable/disable the enable field, save
 * fills bill number, status and creator/modifier when empty), op services' process, the
 * operation's storage effect (save stores the rows, status operations the head fields changed on
 * stored rows, delete deletes them),
 * op services' afterProcess; on failure the transaction rolls back and op services'
 * handlerException runs; a transaction an op service marked for rollback fails the operation
 * with no row succeeded;</li>
 * <li>return the result: success, messages, bill numbers and the primary keys that succeeded.</li>
 * </ol>
 */
public final class OperationExecutor {

    private static final Log LOG = LogFactory.getLog(OperationExecutor.class);

    /** Operation types with an effect of their own. */
    public static final Set<String> STANDARD_TYPES = new HashSet<>(Arrays.asList(
            "save", "delete", "submit", "unsubmit", "audit", "unaudit", "enable", "disable"));

    /** An operation run, as recorded for the runner: its rows (by index) and its bill numbers before op services changed them. */
    public static final class Run {
        public final String entityName;
        public final String operationKey;
        public final OperationResult result;
        public DynamicObject[] rows = new DynamicObject[0];
        public final Map<Object, String> plainBillNos = new java.util.LinkedHashMap<>();

        Run(String entityName, String operationKey, OperationResult result) {
            this.entityName = entityName;
            this.operationKey = operationKey;
            this.result = result;
        }
    }

    private static final ThreadLocal<List<Run>> RECORDED = new ThreadLocal<>();

    private OperationExecutor() {
    }

    /** Starts recording the operations run on this thread. */
    public static void startRecording() {
        RECORDED.set(new ArrayList<>());
    }

    /** Stops recording; the operations run since the start, in the order they ended. */
    public static List<Run> stopRecording() {
        List<Run> runs = RECORDED.get();
        RECORDED.remove();
        return runs == null ? new ArrayList<>() : runs;
    }

    public static OperationResult execute(String operationKey, String entityName, Object[] rowsOrPks, OperateOption option) {
        OperationResult result = new OperationResult();
        Run run = new Run(entityName, operationKey, result);
        try {
            return execute(operationKey, entityName, rowsOrPks, option, run);
        } finally {
            if (RECORDED.get() != null) {
                RECORDED.get().add(run);
            }
        }
    }

    private static OperationResult execute(String operationKey, String entityName, Object[] rowsOrPks, OperateOption option, Run run) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationBindings.Binding binding = OperationBindings.get(entityName, operationKey);
        String type = binding.getType();
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String name : binding.getOpServices()) {
            services.add(instantiate(name, AbstractTmcBizOppService.class));
        }
        List<AbstractTmcBizOppValidator> validators = new ArrayList<>();
        for (String name : binding.getValidators()) {
            validators.add(instantiate(name, AbstractTmcBizOppValidator.class));
        }

        OperationResult result = run.result;
        result.setOperateKey(operationKey);
        DynamicObject[] rows = rows(entityName, rowsOrPks, services, validators);
        run.rows = rows;
        if (rows.length == 0) {
            return result;
        }
        for (DynamicObject row : rows) {
            Object pk = row.getPkValue();
            String no = billNo(row);
            if (pk != null && !isEmptyPk(pk)) {
                result.getBillNos().put(pk, no);
                run.plainBillNos.put(pk, no);
            }
        }

        // validation
        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            extended[i] = new ExtendedDataEntity(rows[i], i, 0);
        }
        Set<Integer> stopped = new HashSet<>();
        boolean fatal = false;
        for (AbstractTmcBizOppValidator validator : validators) {
            validator.setEntityKey(entityName);
            validator.setOperateKey(operationKey);
            validator.setOption(opt);
            validator.setDataEntities(extended);
            ValidateResult vr = new ValidateResult(validator.getClass().getName());
            validator.setValidateResult(vr);
            try {
                validator.validate(extended);
            } catch (RuntimeException e) {
                LOG.error("validator " + validator.getClass().getName() + " failed", e);
                OperateErrorInfo info = new OperateErrorInfo(String.valueOf(e.getMessage()), ErrorLevel.FatalError, null);
                vr.addErrorInfo(info);
            }
            for (ExtendedDataEntity stoppedRow : validator.getFalseDataEntities()) {
                stopped.add(stoppedRow.getDataEntityIndex());
            }
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                if (info.getLevel() == ErrorLevel.FatalError) {
                    fatal = true;
                } else if (info.getLevel() == ErrorLevel.Error && info.getDataEntityIndex() != null) {
                    stopped.add(info.getDataEntityIndex());
                }
            }
            result.getValidateResult().addValidateError(vr);
        }
        List<DynamicObject> passing = new ArrayList<>();
        if (!fatal) {
            for (int i = 0; i < rows.length; i++) {
                if (!stopped.contains(i)) {
                    passing.add(rows[i]);
                }
            }
        }
        if (fatal || !stopped.isEmpty()) {
            result.setSuccess(false);
        }
        if (passing.isEmpty()) {
            return result;
        }

        DynamicObject[] data = passing.toArray(new DynamicObject[0]);
        for (AbstractTmcBizOppService service : services) {
            service.setEntityKey(entityName);
            service.setOperateKey(operationKey);
            service.setOption(opt);
            service.setOperationResult(result);
        }
        try {
            for (AbstractTmcBizOppService service : services) {
                service.beforeProcess(data);
            }
            try (TXHandle tx = TX.required()) {
                try {
                    applyFieldEffect(type, entityName, data);
                    for (AbstractTmcBizOppService service : services) {
                        service.process(data);
                    }
                    applyStorageEffect(type, entityName, data);
                    for (AbstractTmcBizOppService service : services) {
                        service.afterProcess(data);
                    }
                } catch (RuntimeException | Error e) {
                    tx.markRollback();
                    for (AbstractTmcBizOppService service : services) {
                        service.handlerException(data);
                    }
                    throw e;
                }
                if (tx.isRollback()) {
                    // nothing of the operation is kept: it failed, no row succeeded
                    result.setSuccess(false);
                    return result;
                }
            }
        } catch (RuntimeException e) {
            LOG.error("operation " + entityName + "." + operationKey + " failed", e);
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(String.valueOf(e.getMessage()), ErrorLevel.Error, null));
            return result;
        }

        Set<Object> failedPks = new HashSet<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            if (info.getLevel() != ErrorLevel.Warning && info.getPkValue() != null) {
                failedPks.add(String.valueOf(info.getPkValue()));
            }
        }
        for (DynamicObject row : data) {
            Object pk = row.getPkValue();
            if (!failedPks.contains(String.valueOf(pk))) {
                result.getSuccessPkIds().add(pk);
            }
            if ("save".equals(type) && pk != null) {
                result.getBillNos().put(pk, billNo(row));
                run.plainBillNos.put(pk, billNo(row));
            }
        }
        return result;
    }

    private static DynamicObject[] rows(String entityName, Object[] rowsOrPks,
                                        List<AbstractTmcBizOppService> services, List<AbstractTmcBizOppValidator> validators) {
        if (rowsOrPks == null || rowsOrPks.length == 0) {
            return new DynamicObject[0];
        }
        if (rowsOrPks instanceof DynamicObject[]) {
            return (DynamicObject[]) rowsOrPks;
        }
        boolean allRows = true;
        for (Object o : rowsOrPks) {
            allRows &= o instanceof DynamicObject;
        }
        if (allRows) {
            return Arrays.copyOf(rowsOrPks, rowsOrPks.length, DynamicObject[].class);
        }
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        DynamicObject sample = BusinessDataServiceHelper.newDynamicObject(entityName);
        String noField = billNoField(sample);
        String statusField = statusField(sample);
        if (noField != null) {
            fields.add(noField);
        }
        if (statusField != null) {
            fields.add(statusField);
        }
        for (String f : new String[]{"enable", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"}) {
            if (hasProperty(sample, f)) {
                fields.add(f);
            }
        }
        for (AbstractTmcBizOppService service : services) {
            fields.addAll(service.getSelector());
        }
        for (AbstractTmcBizOppValidator validator : validators) {
            fields.addAll(validator.getSelector());
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(entityName, String.join(",", fields),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(rowsOrPks))});
        Map<String, DynamicObject> byPk = new HashMap<>();
        for (DynamicObject row : loaded) {
            byPk.put(String.valueOf(row.getPkValue()), row);
        }
        List<DynamicObject> ordered = new ArrayList<>();
        for (Object pk : rowsOrPks) {
            DynamicObject row = byPk.remove(String.valueOf(pk));
            if (row != null) {
                ordered.add(row);
            }
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    private static void applyFieldEffect(String type, String entityName, DynamicObject[] data) {
        long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject row : data) {
            String statusField = statusField(row);
            switch (type) {
                case "save":
                    if (statusField != null && isBlank(row.get(statusField))) {
                        row.set(statusField, BillStatusEnum.SAVE.getValue());
                    }
                    if (hasProperty(row, "enable") && isBlank(row.get("enable"))) {
                        row.set("enable", BaseEnableEnum.ENABLE.getValue());
                    }
                    String noField = billNoField(row);
                    if (noField != null && isBlank(row.get(noField))) {
                        row.set(noField, CodeRuleHelper.generateNumber(entityName, row, null, ""));
                    }
                    if (hasProperty(row, "creator") && (isBlank(row.get("creator")) || "0".equals(String.valueOf(row.get("creator"))))) {
                        row.set("creator", user);
                    }
                    if (hasProperty(row, "createtime") && row.get("createtime") == null) {
                        row.set("createtime", now);
                    }
                    if (hasProperty(row, "modifier")) {
                        row.set("modifier", user);
                    }
                    if (hasProperty(row, "modifytime")) {
                        row.set("modifytime", now);
                    }
                    break;
                case "submit":
                    setIfPresent(row, statusField, BillStatusEnum.SUBMIT.getValue());
                    break;
                case "unsubmit":
                    setIfPresent(row, statusField, BillStatusEnum.SAVE.getValue());
                    break;
                case "audit":
                    setIfPresent(row, statusField, BillStatusEnum.AUDIT.getValue());
                    if (hasProperty(row, "auditor")) {
                        row.set("auditor", user);
                    }
                    if (hasProperty(row, "auditdate")) {
                        row.set("auditdate", now);
                    }
                    break;
                case "unaudit":
                    setIfPresent(row, statusField, BillStatusEnum.SAVE.getValue());
                    if (hasProperty(row, "auditor")) {
                        row.set("auditor", null);
                    }
                    if (hasProperty(row, "auditdate")) {
                        row.set("auditdate", null);
                    }
                    break;
                case "enable":
                    setIfPresent(row, hasProperty(row, "enable") ? "enable" : null, BaseEnableEnum.ENABLE.getValue());
                    break;
                case "disable":
                    setIfPresent(row, hasProperty(row, "enable") ? "enable" : null, BaseEnableEnum.DISABLE.getValue());
                    break;
                default:
                    break;
            }
        }
    }

    private static void applyStorageEffect(String type, String entityName, DynamicObject[] data) {
        if ("delete".equals(type)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : data) {
                pks.add(row.getPkValue());
            }
            DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("id", "in", pks)});
        } else if ("save".equals(type)) {
            SaveServiceHelper.save(data);
        } else if (STANDARD_TYPES.contains(type)) {
            // a status operation writes the head fields changed on stored rows (status, auditor, ...);
            // their entries and other fields stay as stored (op services may have written them meanwhile)
            List<DynamicObject> changes = new ArrayList<>();
            for (DynamicObject row : data) {
                if (!row.getDataEntityState().getFromDatabase()) {
                    changes.add(row);
                    continue;
                }
                DynamicObject change = BusinessDataServiceHelper.newDynamicObject(entityName);
                change.set("id", row.getPkValue());
                for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                    if (p instanceof DynamicSimpleProperty && p != row.getDataEntityType().getPrimaryKey()
                            && row.getDataEntityState().isDirty(p.getOrdinal())) {
                        change.set(p.getName(), row.getValueByOrdinal(p.getOrdinal()));
                    }
                }
                changes.add(change);
                row.getDataEntityState().setDirty(false);
            }
            SaveServiceHelper.save(changes.toArray(new DynamicObject[0]));
        }
    }

    private static void setIfPresent(DynamicObject row, String field, Object value) {
        if (field != null) {
            row.set(field, value);
        }
    }

    private static String billNo(DynamicObject row) {
        String field = billNoField(row);
        return field == null ? null : row.getString(field);
    }

    /** The bill number field: the bill entity's, else "billno", else "number". */
    private static String billNoField(DynamicObject row) {
        if (row.getDataEntityType() instanceof BillEntityType) {
            String field = ((BillEntityType) row.getDataEntityType()).getBillNo();
            if (field != null && hasProperty(row, field)) {
                return field;
            }
        }
        return hasProperty(row, "billno") ? "billno" : hasProperty(row, "number") ? "number" : null;
    }

    /** The status field: the bill entity's, else "billstatus", else "status". */
    private static String statusField(DynamicObject row) {
        if (row.getDataEntityType() instanceof BillEntityType) {
            String field = ((BillEntityType) row.getDataEntityType()).getBillStatus();
            if (field != null && hasProperty(row, field)) {
                return field;
            }
        }
        return hasProperty(row, "billstatus") ? "billstatus" : hasProperty(row, "status") ? "status" : null;
    }

    private static boolean hasProperty(DynamicObject row, String name) {
        return row.getDataEntityType().getProperties().containsKey(name);
    }

    private static boolean isBlank(Object value) {
        if (value instanceof DynamicObject) {
            return false;
        }
        return value == null || value.toString().trim().isEmpty();
    }

    private static boolean isEmptyPk(Object pk) {
        return pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    private static <T> T instantiate(String className, Class<T> type) {
        try {
            Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return type.cast(c.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + " bound in " + OperationBindings.RESOURCE, e);
        }
    }
}

package kd.tmc.fbp.common.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.tmc.fbp.common.builder.mode.IVariableMode;

/**
 * Stand-in for the treasury base library's formula handle: parses a condition or value formula
 * over an entity's fields (see Expr for the syntax), lists its variables, and computes it on a
 * row. A variable is read from the row by its path (org.number reads the number of the row's
 * org); a variable the row has no field for is read through the given field properties. A result
 * that is null, or not of the default value's type, gives the default value.
 */
public class FormulaGetHandle<T> {

    private final ISingleTaskContext taskContext;
    private final Expr expr;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defaultValue) {
        this.taskContext = taskContext;
        this.expr = Expr.parse(formula);
        this.defaultValue = defaultValue;
    }

    public ISingleTaskContext getTaskContext() {
        return taskContext;
    }

    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        for (String name : expr.getVariables()) {
            vars.add(() -> name);
        }
        return vars;
    }

    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject data, Map<String, Object> extraValues) {
        Object result = expr.evaluate(name -> {
            if (extraValues != null && extraValues.containsKey(name)) {
                return extraValues.get(name);
            }
            return read(data, name, fldProperties);
        });
        if (result == null) {
            return defaultValue;
        }
        if (defaultValue != null && !defaultValue.getClass().isInstance(result)) {
            return defaultValue;
        }
        return (T) result;
    }

    private static Object read(DynamicObject data, String path, Map<String, DynamicProperty> fldProperties) {
        String[] parts = path.split("\\.");
        Object current = data;
        for (int i = 0; i < parts.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) current;
            String part = parts[i];
            if (obj.getDataEntityType().getProperties().containsKey(part)) {
                current = obj.get(part);
            } else if (i == 0 && fldProperties != null && fldProperties.get(path) != null
                    && obj.getDataEntityType().getProperties().containsKey(fldProperties.get(path).getName())) {
                return obj.get(fldProperties.get(path).getName());
            } else {
                throw new FormulaException("#NAME? " + obj.getDataEntityType().getName() + " has no field " + path);
            }
        }
        return current;
    }
}

/*
 * Creates converter instances for a requested target type and source type from a fixed list of
 * converter class names. On first use the list is loaded once: each class is loaded by name, and
 * its target and source types are read from the generic arguments of the IConverter or Converter
 * interface it implements, where Converter means a DynamicObject source. A lookup picks the entry
 * for the target that has an exact source match, or else the first registered one whose source
 * type accepts the requested type. A new instance is built by reflection on every call, either
 * from the no-arg constructor or from a public constructor that fits the given arguments.
 */
package kd.tmc.fpm.business.mvc.converter.control.factory;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * 转换器工厂：按目标类型与来源类型找到登记的转换器并创建实例。
 * 转换器的目标类型、来源类型取自其实现的 {@link IConverter} / {@link Converter} 泛型参数。
 */
public class ConverterFactory {

    private static final Log logger = LogFactory.getLog(ConverterFactory.class);

    /**
     * 登记的转换器实现类
     */
    private static final List<String> CONVERTER_CLASS_NAMES = Collections.unmodifiableList(Arrays.asList(
            "kd.tmc.fpm.business.mvc.converter.AdjustAmtInfoConverter",
            "kd.tmc.fpm.business.mvc.converter.ApprovedAmountRecordConverter",
            "kd.tmc.fpm.business.mvc.converter.ApprovedAmountRecordDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.ApprovedAmountRecordList",
            "kd.tmc.fpm.business.mvc.converter.AuxiliaryFieldConverter",
            "kd.tmc.fpm.business.mvc.converter.BatchSaveParamReportConverter",
            "kd.tmc.fpm.business.mvc.converter.BillControlTraceIdInfoConverter",
            "kd.tmc.fpm.business.mvc.converter.BillControlTraceIdInfoDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.ControlExecuteParamConverter",
            "kd.tmc.fpm.business.mvc.converter.ControlRequestUpdateInfoConverter",
            "kd.tmc.fpm.business.mvc.converter.ControlRequestUpdateInfoDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.DetailEntryReportDataDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.ExecBiasAnalysConverter",
            "kd.tmc.fpm.business.mvc.converter.ExecBiasAnalysDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.InnerCancelRecordConverter",
            "kd.tmc.fpm.business.mvc.converter.InnerCancelRuleConverter",
            "kd.tmc.fpm.business.mvc.converter.InnerRuleSubjectConfigConverter",
            "kd.tmc.fpm.business.mvc.converter.InoutCollectConverter",
            "kd.tmc.fpm.business.mvc.converter.InoutCollectDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.MainEntryReportDataDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.PlanChangeRecordConverter",
            "kd.tmc.fpm.business.mvc.converter.PlanChangeRecordDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.PlanChangeReportDynamicCollectionConverter",
            "kd.tmc.fpm.business.mvc.converter.ReportDataDynamicEntryConverter",
            "kd.tmc.fpm.business.mvc.converter.ReportVerifyRuleConverter",
            "kd.tmc.fpm.business.mvc.converter.SourceIdEntryDataDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.SumPlanParamConfigConverter",
            "kd.tmc.fpm.business.mvc.converter.SumPlanParamConfigInfoConverter",
            "kd.tmc.fpm.business.mvc.converter.SumPlanRecordConverter",
            "kd.tmc.fpm.business.mvc.converter.SumPlanRecordDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.SunReportSumRecordDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ApplyReportOrgConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ControlActTimeConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ControlPreTimeConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ControlStrategyConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ControlStrategyDetailConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ControlTimeConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ReportChangeDataConverter",
            "kd.tmc.fpm.business.mvc.converter.control.ReportTypeConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.AmtConsistencyExecRecordConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.AmtExceptionInfoPOConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.BillInspectionLogPOConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.BillNotExistExecRecordConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.InspectionConfigConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.InspectionLogDynamicObjectConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.InspectionLogPOConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.RepairRecordDetailDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.RepairRecordDynamicConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.Row2LongConverter",
            "kd.tmc.fpm.business.mvc.converter.inspection.SimpleReportDataConverter"
    ));

    /**
     * Built lazily from CONVERTER_CLASS_NAMES in registration order; volatile together with the
     * double check below, so the list is built once and other threads see it fully built.
     */
    private static volatile List<ConverterInfo> converterInfoList;

    /**
     * 动态对象 -> 目标类型 的转换器
     */
    @SuppressWarnings("unchecked")
    public static <T> Converter<T> getConverter(Class<T> clazz) {
        // DynamicObject is the source type, so a converter registered for a supertype of
        // DynamicObject can also be chosen.
        IConverter<T, DynamicObject> converter = getIConverter(clazz, DynamicObject.class);
        // A converter that already implements Converter is returned as it is; any other is wrapped
        // in a lambda that delegates to its convert method.
        if (converter instanceof Converter) {
            return (Converter<T>) converter;
        }
        return converter::convert;
    }

    /**
     * 来源类型 -> 目标类型 的转换器；来源类型可以是登记来源类型的子类或实现类
     */
    @SuppressWarnings("unchecked")
    public static <T, S> IConverter<T, S> getIConverter(Class<T> clazz, Class<?> sourceClass) {
        // Throws KDBizException when no registered converter fits.
        ConverterInfo converterInfo = findConverterInfo(clazz, sourceClass);
        try {
            // A new instance is made on each call. The class needs a no-arg constructor, and any
            // reflection failure, including an exception thrown by the constructor, is rethrown as
            // KDBizException with the class name.
            return (IConverter<T, S>) converterInfo.converterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("converter " + converterInfo.converterClass.getName() + " create failed: " + e.getMessage());
        }
    }

    /**
     * 按构造参数创建转换器
     */
    @SuppressWarnings("unchecked")
    public static <T, S> IConverter<T, S> getIConverterWithArgs(Class<T> clazz, Class<?> sourceClass, Object... args) {
        ConverterInfo converterInfo = findConverterInfo(clazz, sourceClass);
        // Only public constructors are tried, and the first whose parameters accept args is used;
        // with no args, only a public no-arg constructor matches.
        for (Constructor<?> constructor : converterInfo.converterClass.getConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (!isApplicable(parameterTypes, args)) {
                continue;
            }
            try {
                return (IConverter<T, S>) constructor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("converter " + converterInfo.converterClass.getName() + " create failed: " + e.getMessage());
            }
        }
        // Reached when no public constructor fits the argument count and types.
        throw new KDBizException("converter " + converterInfo.converterClass.getName() + " has no constructor for args " + Arrays.toString(args));
    }

    private static boolean isApplicable(Class<?>[] parameterTypes, Object[] args) {
        // The argument count must match exactly, and varargs constructors get no special handling.
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; i++) {
            // A null argument fits any reference parameter but not a primitive one.
            if (Objects.isNull(args[i])) {
                if (parameterTypes[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            // Primitive parameters are compared through their wrapper, so a Long argument fits a
            // long parameter. Example: args (5L, null) fit (long, String) but not (long, int).
            if (!wrap(parameterTypes[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        // Only boolean, int, long and double are mapped to wrappers above; any other primitive
        // type is returned as it is.
        return type;
    }

    private static ConverterInfo findConverterInfo(Class<?> targetClass, Class<?> sourceClass) {
        // Holds the first registered converter whose source type is a supertype of sourceClass,
        // used only when no exact source match exists. Example: for a request (T, X) with entries
        // (T, Object) then (T, X), the second wins because it is exact.
        ConverterInfo assignable = null;
        for (ConverterInfo converterInfo : getConverterInfoList()) {
            // Target types must be equal; there is no subtype matching on the target side.
            if (!Objects.equals(converterInfo.targetClass, targetClass)) {
                continue;
            }
            if (Objects.equals(converterInfo.sourceClass, sourceClass)) {
                return converterInfo;
            }
            if (Objects.isNull(assignable) && converterInfo.sourceClass.isAssignableFrom(sourceClass)) {
                assignable = converterInfo;
            }
        }
        // Throws KDBizException naming both types when nothing fits.
        if (Objects.isNull(assignable)) {
            throw new KDBizException(String.format("no converter from %s to %s", sourceClass.getName(), targetClass.getName()));
        }
        return assignable;
    }

    private static List<ConverterInfo> getConverterInfoList() {
        if (Objects.isNull(converterInfoList)) {
            synchronized (ConverterFactory.class) {
                if (Objects.isNull(converterInfoList)) {
                    converterInfoList = loadConverterInfoList();
                }
            }
        }
        return converterInfoList;
    }

    private static List<ConverterInfo> loadConverterInfoList() {
        List<ConverterInfo> list = new ArrayList<>(CONVERTER_CLASS_NAMES.size());
        for (String className : CONVERTER_CLASS_NAMES) {
            Class<?> converterClass;
            try {
                // Class.forName initializes the class. A name that cannot be found is logged and
                // left out, so requests for its types fail later in findConverterInfo.
                converterClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                logger.error("converter class not found: " + className);
                continue;
            }
            // Classes whose type arguments cannot be read are skipped the same way.
            Type[] types = resolveConverterTypes(converterClass);
            if (Objects.isNull(types)) {
                logger.error("converter types not resolved: " + className);
                continue;
            }
            // types[0] is the target type and types[1] the source type.
            list.add(new ConverterInfo(converterClass, toClass(types[0]), toClass(types[1])));
        }
        return list;
    }

    /**
     * 找出 [目标类型, 来源类型]，沿父类查找
     */
    private static Type[] resolveConverterTypes(Class<?> converterClass) {
        // Walks the class and its superclasses up to Object, checking only the interfaces each
        // class declares directly, and returns at the first parameterized IConverter or Converter.
        for (Class<?> current = converterClass; Objects.nonNull(current) && current != Object.class; current = current.getSuperclass()) {
            for (Type genericInterface : current.getGenericInterfaces()) {
                // A raw interface has no type arguments to read.
                if (!(genericInterface instanceof ParameterizedType)) {
                    continue;
                }
                ParameterizedType parameterizedType = (ParameterizedType) genericInterface;
                Type rawType = parameterizedType.getRawType();
                Type[] arguments = parameterizedType.getActualTypeArguments();
                if (rawType == IConverter.class) {
                    return new Type[]{arguments[0], arguments[1]};
                }
                if (rawType == Converter.class) {
                    // Converter carries only the target type, and its source is DynamicObject.
                    return new Type[]{arguments[0], DynamicObject.class};
                }
            }
        }
        // Null when no such interface is found in the hierarchy.
        return null;
    }

    private static Class<?> toClass(Type type) {
        // A parameterized type reduces to its raw class. Type variables, wildcards and other types
        // become Object, and an Object source then accepts any requested source through
        // isAssignableFrom.
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    /**
     * One registration: the converter class together with the target and source types resolved
     * from it.
     */
    private static class ConverterInfo {
        private final Class<?> converterClass;
        private final Class<?> targetClass;
        private final Class<?> sourceClass;

        ConverterInfo(Class<?> converterClass, Class<?> targetClass, Class<?> sourceClass) {
            this.converterClass = converterClass;
            this.targetClass = targetClass;
            this.sourceClass = sourceClass;
        }
    }
}

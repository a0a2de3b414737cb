/*
 * Shared helpers that wrap work in a distributed lock, a database transaction or a trace span, and
 * small value conversions. The lock wrappers try the lock with a timeout, run the supplier
 * directly or through one of the transaction wrappers, and always unlock in finally. The
 * transaction wrappers turn an exception into a rollback mark plus an error FpmOperateResult,
 * except inTransaction, which rethrows. The other helpers handle null defaults, BigDecimal
 * conversion, batch id generation, list slicing and de-duplication.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

/**
 * 公共工具类
 */
public class CommonUtils {
    private static final Log logger = LogFactory.getLog(CommonUtils.class);


    /**
     * 分布式锁包装，获取锁默认超时2分钟，默认带事务
     * @param dLockName 分布式锁的key
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Supplier<FpmOperateResult<T>> supplier) {
        // 120000 ms is the two-minute default wait for the lock, with the supplier run in a
        // transaction.
        return processInDLock(dLockName, 120000L, supplier, Boolean.TRUE);
    }

    /**
     * 分布式锁包装，默认带事务
     * @param dLockName 分布式锁的key
     * @param millisecond 超时时间(毫秒)
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Long millisecond, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLock(dLockName, millisecond, supplier, true);
    }


    /**
     * 分布式锁包装
     * @param dLockName 分布式锁的key
     * @param millisecond 超时时间(毫秒)
     * @param supplier 包装内容
     * @param needInTransaction 是否在事务中执行
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Long millisecond, Supplier<FpmOperateResult<T>> supplier, boolean needInTransaction) {
        DLock dLock = DLock.create(dLockName);
        logger.info("准备获取分布式锁:{}。。。", dLockName);
        // tryLock waits up to millisecond for the lock; if it is not obtained the supplier never
        // runs and an error result is returned instead.
        if (dLock.tryLock(millisecond)) {
            logger.info("获取分布式锁:{}成功。。。。", dLockName);
            try {
                // Without a transaction, an exception from the supplier propagates to the caller,
                // but the finally below still releases the lock.
                return needInTransaction ? processInTransaction(supplier) : supplier.get();
            } finally {
                logger.info("释放分布式锁：{}", dLockName);
                // The unlock runs after the transaction wrapper has returned, so any commit or
                // rollback finishes while the lock is still held.
                dLock.unlock();
            }
        } else {
            logger.info("获取分布式锁：{}失败", dLockName);
            return FpmOperateResult.error("get dLock failed:{}");
        }
    }


    /**
     * 分布式锁包装，获取锁默认超时2分钟，新开事务
     * @param dLockName 分布式锁的key
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInDLockRequiresNew(String dLockName, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLockRequiresNew(dLockName, 120000L, supplier);
    }

    /**
     * 分布式锁包装，默认新开事务
     * @param dLockName 分布式锁的key
     * @param millisecond 超时时间(毫秒)
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInDLockRequiresNew(String dLockName, Long millisecond, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLockRequiresNewIfNeed(dLockName, millisecond, supplier, true);
    }

    /**
     * 分布式锁包装
     * @param dLockName 分布式锁的key
     * @param millisecond 超时时间(毫秒)
     * @param supplier 包装内容
     * @param isRequiredNew 是否是新开事务
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInDLockRequiresNewIfNeed(String dLockName, Long millisecond, Supplier<FpmOperateResult<T>> supplier, boolean isRequiredNew) {
        DLock dLock = DLock.create(dLockName);
        logger.info("准备获取分布式锁:{}。。。", dLockName);
        if (dLock.tryLock(millisecond)) {
            logger.info("获取分布式锁:{}成功。。。。", dLockName);
            try {
                // Unlike processInDLock, the supplier always runs inside a transaction; the flag
                // only picks between a new transaction and the required one.
                return isRequiredNew ? processInTransactionRequiresNew(supplier) : processInTransaction(supplier);
            } finally {
                logger.info("释放分布式锁：{}", dLockName);
                dLock.unlock();
            }
        } else {
            logger.info("获取分布式锁：{}失败", dLockName);
            return FpmOperateResult.error("get dLock failed:{}");
        }
    }

    /**
     * 事务包装处理
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInTransaction(Supplier<FpmOperateResult<T>> supplier) {
        // The transaction is opened with required rather than requiresNew, as
        // processInTransactionRequiresNew uses.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Only an exception causes a rollback; an error result returned normally by the
                // supplier leaves the transaction to commit.
                return supplier.get();
            } catch (Exception ex) {
                // The exception is swallowed after marking rollback, so callers learn of the
                // failure only from the returned error result.
                txHandle.markRollback();
                logger.error(ex.getMessage(), ex);
                return FpmOperateResult.error(ex.getMessage());
            }
        }
    }

    /**
     * 事务包装处理
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInTransactionRequiresNew(Supplier<FpmOperateResult<T>> supplier) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                return supplier.get();
            } catch (Exception ex) {
                txHandle.markRollback();
                logger.error(ex.getMessage(), ex);
                return FpmOperateResult.error(ex.getMessage());
            }
        }
    }

    /**
     * 事务包装处理
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return T
     */
    public static <T> T inTransaction(Supplier<T> supplier) {
        try (TXHandle txHandle = TX.required()) {
            try {
                return supplier.get();
            } catch (Exception ex) {
                txHandle.markRollback();
                logger.error(ex.getMessage(), ex);
                // Unlike processInTransaction, the exception is rethrown after rollback is marked,
                // so callers must handle it.
                throw ex;
            }
        }
    }

    /**
     * 新开事务处理
     * @param supplier 包装内容
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> processInNewTransaction(Supplier<FpmOperateResult<T>> supplier) {
        // Behaves exactly like processInTransactionRequiresNew.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                return supplier.get();
            } catch (Exception ex) {
                txHandle.markRollback();
                logger.error(ex.getMessage(), ex);
                return FpmOperateResult.error(ex.getMessage());
            }
        }
    }

    /**
     * trace包装处理
     * @param traceName trace名称
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> trace(String traceName, Function<IFpmTraceSpan, FpmOperateResult<T>> function) {
        // Opens the tracer as a resource and prints it; for a span inside a tracer that is already
        // open, use traceInTracer instead.
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName)) {
                return function.apply(span);
            } finally {
                // The span's try-with-resources closes the span before this finally runs, so the
                // printed trace includes the finished span; printing happens even when the
                // function throws.
                tracer.print();
            }

        }
    }

    /**
     * 从当前的tracer区中新建span
     * @param traceName trace名称
     * @param <T> 返回参数
     * @return OperateResult
     */
    public static <T> FpmOperateResult<T> traceInTracer(String traceName, Function<IFpmTraceSpan, FpmOperateResult<T>> function) {
        // Only creates and closes a span; it neither prints nor closes the tracer, which stays
        // with whoever opened it.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName)) {
            return function.apply(span);
        }
    }

    /**
     * Same flow as trace, but returns any value type rather than an FpmOperateResult.
     */
    public static <T> T printTrace(String traceName, Function<IFpmTraceSpan, T> function) {
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName)) {
                return function.apply(span);
            } finally {
                tracer.print();
            }
        }
    }


    /**
     * 如果val为空则返回默认值，否则直接返回val
     * @param val 原始值
     * @param defaultVal 默认值
     * @param <T> 目标类型
     * @return T
     */
    public static <T> T getOrDefault(T val, T defaultVal) {
        return Objects.isNull(val) ? defaultVal : val;
    }

    /**
     * 获取value，如果为0返回0
     */
    public static BigDecimal getIfZeroValue(BigDecimal value) {
        // compareTo ignores scale, so new BigDecimal("0.00") returns BigDecimal.ZERO with scale 0;
        // a null value throws NullPointerException from compareTo, which getValueIfNull avoids.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * 如果value为空，返回0
     */
    public static BigDecimal getValueIfNull(BigDecimal bigDecimal) {
        // Null becomes ZERO, and any zero with a scale is normalized to ZERO.
        return getIfZeroValue(getValueOrDefault(bigDecimal, BigDecimal.ZERO));
    }

    /**
     * 如果val为空则返回默认值，否则直接返回val
     * @param value 原始值
     * @param defaultVal 默认值
     * @param <T> 目标类型
     * @return T
     */
    public static <T> T getValueOrDefault(T value, T defaultVal) {
        if (Objects.isNull(value)) {
            return defaultVal;
        }
        return value;
    }


    /**
     * 批量生成id
     */
    public static Deque<Long> batchGenerateIds(int count) {
        Deque<Long> idQueue = new LinkedList<>();
        // A count of zero or less returns an empty deque without calling the database.
        if (count > 0) {
            long[] idArr = DB.genGlobalLongIds(count);
            for (long id : idArr) {
                // offer appends at the tail, so polling returns the ids in the order they were
                // generated.
                idQueue.offer(id);
            }
        }
        return idQueue;
    }

    /**
     * 获取BigDecimal类型值
     */
    public static BigDecimal getBigDecimalValue(Object value) {
        // Null and any type not listed below, such as Float or Short, give ZERO.
        if (Objects.isNull(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double) {
            // valueOf goes through the double's string form, so 0.1 becomes 0.1 rather than its
            // exact binary value.
            return BigDecimal.valueOf((Double) value);
        }
        if (value instanceof Integer) {
            return BigDecimal.valueOf((Integer) value);
        }
        if (value instanceof Long) {
            return BigDecimal.valueOf((Long) value);
        }
        if (value instanceof String) {
            // A string that is not a number, such as "abc", falls through to ZERO instead of
            // throwing.
            try {
                return new BigDecimal((String) value);
            } catch (Exception e) {
            }
        }
        return BigDecimal.ZERO;
    }

    public static String getSyncShrekKey(DimMember dimMember) {
        if (dimMember instanceof CurrencyMember) {
            // Currency members build their key from both id and number; every other member uses
            // the number alone.
            return ShrekIdUtil.getSpecialMemberNumber(String.valueOf(dimMember.getId()), dimMember.getNumber());
        }
        return ShrekIdUtil.getDefaultMemberNumber(dimMember.getNumber());
    }

    /**
     * 获取负金额
     */
    public static BigDecimal getNegativeValueIfNeed(BigDecimal bigDecimal, boolean negative) {
        if (!negative) {
            return bigDecimal;
        }
        // A value that EmptyUtil treats as empty, such as null, is returned unchanged rather than
        // negated.
        if (EmptyUtil.isEmpty(bigDecimal)) {
            return bigDecimal;
        }
        return bigDecimal.negate();
    }

    /**
     * 按大小限制截取临时数据
     */
    public static <T> List<T> getSubListForSize(List<T> dataList, int maxLength) {
        return getSubListForSize(dataList, 0, maxLength);
    }

    /**
     * 按大小限制截取临时数据
     */
    public static <T> List<T> getSubListForSize(List<T> dataList, int formIndex, int maxLength) {
        // Empty or null input is returned as is, and so is the whole list when formIndex is
        // negative.
        if (EmptyUtil.isEmpty(dataList)) {
            return dataList;
        }
        if (formIndex < 0) {
            return dataList;
        }
        int size = dataList.size();
        if (formIndex >= size) {
            return Collections.emptyList();
        }
        // Example: size 10, formIndex 8, maxLength 5 gives endIndex min(13, 10) = 10, so elements
        // 8 and 9; the result is a subList view backed by dataList.
        int endIndex = Math.min(formIndex + maxLength, size);
        return dataList.subList(formIndex, endIndex);
    }

    /**
     * 获取枚举编码，如果为null则返回默认值
     */
    public static String getEnumNumberOrDefault(ITypeEnum typeEnum, String defaultVal) {
        if (Objects.isNull(typeEnum)) {
            return defaultVal;
        }
        return typeEnum.getNumber();
    }

    public static String getBooleanStringValue(Boolean bVal) {
        return getBooleanStringValue(bVal, "1", "0");
    }

    public static String getBooleanStringValue(Boolean bVal, String successVal, String failValue) {
        // Null is treated as false, so the one-argument form returns "0".
        if (Objects.isNull(bVal)) {
            return failValue;
        }
        if (bVal) {
            return successVal;
        }
        return failValue;
    }

    public static <T, V> List<T> getDistinctList(List<T> list, Function<T, V> function) {
        if (EmptyUtil.isEmpty(list)) {
            return list;
        }
        // The merge function keeps the first element for each key; the values come from a HashMap,
        // so the input order is not kept.
        Map<V, T> vtMap = list.stream().collect(Collectors.toMap(function, Function.identity(), (a, b) -> a));
        return new ArrayList<>(vtMap.values());
    }

}

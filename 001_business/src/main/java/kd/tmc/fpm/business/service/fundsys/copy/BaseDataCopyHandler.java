/*
 * Copies the base data of an old fund system one kind at a time through a singly linked chain of
 * handlers. Each subclass copies its records in handler() and registers old-to-new ids in the
 * thread-bound BaseDataCopyContext. Later handlers read those registrations through getIdMap and
 * replaceReferences to point their copies at data already copied, so a type must be copied by a
 * handler placed earlier in the chain than any handler that rewires references to it. The head
 * handler runs the whole chain inside one transaction and reports progress to an optional task
 * after each step.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.business.task.SystemBackupsTask;

/**
 * <p>
 * 基础资料复制处理器（责任链）
 * 每个处理器复制一类基础资料，并把"旧id -> 新id"登记到线程上下文中，供后续处理器替换引用；
 * 首位置处理器在一个事务中执行整条处理链
 * </p>
 */
public abstract class BaseDataCopyHandler {

    private static final Log logger = LogFactory.getLog(BaseDataCopyHandler.class);

    /**
     * 字符串中可能引用的数据id（全局长整型id）
     */
    private static final Pattern ID_PATTERN = Pattern.compile("(?<!\\d)\\d{6,}(?!\\d)");

    /**
     * 复制上下文
     */
    protected BaseDataCopyContext context;

    /**
     * 下一个处理器
     */
    private BaseDataCopyHandler next;

    /**
     * 是否首位置处理器
     */
    private boolean headHandler;

    /**
     * 执行进度反馈的后台任务，可为空
     */
    private SystemBackupsTask task;

    /**
     * 设置下一个处理器，返回该处理器以便继续组装处理链
     */
    public BaseDataCopyHandler nextHandler(BaseDataCopyHandler handler) {
        this.next = handler;
        // The task is passed along only when handlers are linked, so setTask must be called on the
        // head before nextHandler; a task set later reaches just that handler and the handlers
        // linked from it afterwards.
        handler.setTask(this.task);
        // Returning the argument lets links be written as head.nextHandler(a).nextHandler(b),
        // which gives head -> a -> b.
        return handler;
    }

    public void setHeadHandler(boolean headHandler) {
        this.headHandler = headHandler;
    }

    public boolean isHeadHandler() {
        return headHandler;
    }

    public void setTask(SystemBackupsTask task) {
        this.task = task;
    }

    /**
     * 复制本处理器负责的基础资料
     */
    public abstract void handler();

    /**
     * 执行处理链：首位置处理器开启事务，任一处理器失败时整体回滚
     */
    public void execute() {
        // Without the head flag the chain runs from this handler without opening a transaction,
        // and progress is counted over this handler and those after it.
        if (!headHandler) {
            executeChain(0, chainSize());
            return;
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                executeChain(0, chainSize());
            } catch (Throwable e) {
                // An exception or error from any handler marks the transaction for rollback before
                // it is rethrown, so records saved by handlers that already finished are discarded
                // too.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Recursion carries the position: with a chain of 4, progress after the handlers is 25, 50,
     * 75, and then 100 capped to 99, so the chain itself never reports 100.
     */
    private void executeChain(int index, int size) {
        // The context is fetched from the thread on every step, so it must be set on the calling
        // thread before execute; each handler then sees the registrations made by the handlers
        // before it.
        this.context = BaseDataCopyContext.get();
        logger.info("体系复制：执行{}", getClass().getSimpleName());
        handler();
        if (Objects.nonNull(task)) {
            task.updatePercent(Math.min(99, (index + 1) * 100 / size),
                    ResManager.loadKDString("任务执行中，请耐心等待", "BaseDataCopyHandler_0", "tmc-fpm-business"), null);
        }
        if (Objects.nonNull(next)) {
            next.executeChain(index + 1, size);
        }
    }

    private int chainSize() {
        int size = 0;
        BaseDataCopyHandler handler = this;
        while (Objects.nonNull(handler)) {
            size++;
            handler = handler.next;
        }
        return size;
    }

    /**
     * 获取已复制实体的 旧id -> 新id
     */
    protected Map<Long, Long> getIdMap(String entityType) {
        // An entity type with no registrations, because its handler has not run or copied nothing,
        // yields an empty map, which replaceReferences treats as nothing to rewire.
        List<BaseDataCopyContext.CopyBaseDataInfo> infos = context.getCopyBDInfoS(entityType);
        if (EmptyUtil.isEmpty(infos)) {
            return Collections.emptyMap();
        }
        Map<Long, Long> idMap = new HashMap<>(infos.size());
        // Entries missing either id are skipped, and for a duplicate old id the later entry wins.
        infos.stream().filter(info -> Objects.nonNull(info.getOldId()) && Objects.nonNull(info.getNewId()))
                .forEach(info -> idMap.put(info.getOldId(), info.getNewId()));
        return idMap;
    }

    /**
     * 当前用户
     */
    protected DynamicObject getCurrentUser() {
        return TmcDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /**
     * 将复制出的数据中引用的已复制基础资料（含多选基础资料、分录）替换为新体系下的数据，
     * 文本中引用的已复制数据id（如公式、配置json）替换为新id
     *
     * @param dataEntity   复制出的数据
     * @param entityTypes  需要替换引用的实体类型
     */
    protected void replaceReferences(DynamicObject dataEntity, List<String> entityTypes) {
        // Typed references are looked up per entity type, but ids inside text carry no type and
        // are looked up in one merged map; if two types share an old id, the later type in
        // entityTypes wins there.
        Map<String, Map<Long, Long>> entityIdMaps = new HashMap<>(entityTypes.size());
        Map<Long, Long> allIdMap = new HashMap<>(64);
        for (String entityType : entityTypes) {
            Map<Long, Long> idMap = getIdMap(entityType);
            entityIdMaps.put(entityType, idMap);
            allIdMap.putAll(idMap);
        }
        // One cache serves the whole record, including its entry rows, so a new referenced object
        // that is found once is not loaded again within the call.
        replaceReferences(dataEntity, entityIdMaps, allIdMap, new HashMap<>(16));
    }

    private void replaceReferences(DynamicObject dataEntity, Map<String, Map<Long, Long>> entityIdMaps,
                                   Map<Long, Long> allIdMap, Map<String, DynamicObject> loadedCache) {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            String propName = property.getName();
            // The record's own primary key is never treated as a reference or a text id.
            if ("id".equals(propName)) {
                continue;
            }
            Object value = dataEntity.get(propName);
            if (value instanceof DynamicObject) {
                // A reference whose type or old id is not registered keeps pointing at the old
                // data.
                DynamicObject newRef = getNewReference((DynamicObject) value, entityIdMaps, loadedCache);
                if (Objects.nonNull(newRef)) {
                    dataEntity.set(propName, newRef);
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Rows that carry fbasedataid are taken as multi-select base data, and only
                    // that column is rewired; every other collection row is treated as an entry
                    // and walked recursively with the same maps and cache.
                    if (row.containsProperty("fbasedataid")) {
                        // 多选基础资料
                        DynamicObject baseData = row.getDynamicObject("fbasedataid");
                        DynamicObject newRef = Objects.isNull(baseData) ? null : getNewReference(baseData, entityIdMaps, loadedCache);
                        if (Objects.nonNull(newRef)) {
                            row.set("fbasedataid", newRef);
                        }
                    } else {
                        // 分录
                        replaceReferences(row, entityIdMaps, allIdMap, loadedCache);
                    }
                }
            } else if (value instanceof String && !allIdMap.isEmpty()) {
                String text = (String) value;
                String newText = replaceIdInText(text, allIdMap);
                // replaceIdInText returns the same instance when nothing matched, so unchanged
                // text is not written back.
                if (!text.equals(newText)) {
                    dataEntity.set(propName, newText);
                }
            }
        }
    }

    private DynamicObject getNewReference(DynamicObject reference, Map<String, Map<Long, Long>> entityIdMaps,
                                          Map<String, DynamicObject> loadedCache) {
        // Matching uses the referenced object's own entity type name, so a reference is rewired
        // only when that name is exactly one of the requested types.
        String entityType = reference.getDynamicObjectType().getName();
        Map<Long, Long> idMap = entityIdMaps.get(entityType);
        if (Objects.isNull(idMap) || Objects.isNull(reference.getPkValue())) {
            return null;
        }
        Long newId = idMap.get(Long.valueOf(reference.getPkValue().toString()));
        if (Objects.isNull(newId)) {
            return null;
        }
        // Cache keys look like "fpm_member#<newId>"; if loadSingle returns null, computeIfAbsent
        // stores nothing and the caller keeps the old reference.
        return loadedCache.computeIfAbsent(entityType + "#" + newId, k -> TmcDataServiceHelper.loadSingle(newId, entityType));
    }

    /**
     * 替换文本中的旧id，只替换完整的数字串
     */
    protected String replaceIdInText(String text, Map<Long, Long> idMap) {
        if (EmptyUtil.isEmpty(text)) {
            return text;
        }
        // Only whole runs of six or more digits match, so with the map {1234567 -> 7654321} the
        // text "a=1234567+12" becomes "a=7654321+12", while "12345678" and "12345" stay as they
        // are.
        Matcher matcher = ID_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        boolean replaced = false;
        while (matcher.find()) {
            String token = matcher.group();
            Long newId = null;
            try {
                // A digit run beyond the long range throws NumberFormatException and is left
                // untouched.
                newId = idMap.get(Long.valueOf(token));
            } catch (NumberFormatException e) {
                // 超出长整型范围的数字串不是id
            }
            if (Objects.nonNull(newId)) {
                replaced = true;
                // appendReplacement copies everything since the last replacement, including any
                // unmatched digit runs, and then the new id; the new id is only digits, so no
                // dollar or backslash escaping arises.
                matcher.appendReplacement(sb, newId.toString());
            }
        }
        if (!replaced) {
            return text;
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}

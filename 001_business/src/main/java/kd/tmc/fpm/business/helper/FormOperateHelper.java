/*
 * Drives a form operation through its lifecycle and moves objects between a view's page cache and
 * their serialized form. doFormOperate calls doOperate, then the success or error callback
 * depending on the result, then afterDoThings. The cache and getObjectByCache overloads share the
 * same default key, the runtime class name of the view object, so an object stored by one is read
 * back by the other.
 */
package kd.tmc.fpm.business.helper;

import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.impl.AbstractFpmFormOperate;
import kd.tmc.fpm.business.mvc.view.IViewPageCache;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class FormOperateHelper {

    private static final Log logger = LogFactory.getLog(FormOperateHelper.class);


    public static <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate) {
        //  执行操作
        FpmOperateResult<T> result = formOperate.doOperate();
        //  操作执行后续工作
        if (result.isSuccess()) {
            logger.info(String.format("【%s】操作执行成功。", formOperate.getOperateName()));
            formOperate.onOperateSuccess(result);
        } else {
            logger.info(String.format("【%s】操作执行失败。错误信息为：\n %s", formOperate.getOperateName(), LoggerPrintHelper.printCollectionLogger(result.getMessageList())));
            // Failure messages are logged before onOperateError, and afterDoThings then runs on
            // both paths; an exception from doOperate or from a callback skips everything after
            // it.
            formOperate.onOperateError(result);
        }
        //  操作执行后的收尾工作
        formOperate.afterDoThings(result);
        logger.info(String.format("【%s】操作执行结束。", formOperate.getOperateName()));
    }

    /**
     * 从缓存中获取对象
     *
     * @param viewPageCache 拥有pageCache的对象
     * @param clazz         对象class
     */
    public static <T> T getObjectByCache(IViewPageCache viewPageCache, Class<T> clazz) {
        return getObjectByCache(viewPageCache, clazz, null);
    }

    public static <T> T getObjectByCache(IViewPageCache viewPageCache, Class<T> clazz, Supplier<String> message) {
        // The default key is the concrete class name of viewPageCache, so every object cached
        // without an explicit key by the same view class lands in one slot, and a later cache call
        // replaces the earlier value.
        return getObjectByCache(viewPageCache, clazz, viewPageCache.getClass().getName(), message);
    }

    public static <T> T getObjectByCache(IViewPageCache viewPageCache, Class<T> clazz, String cacheKey, Supplier<String> message) {
        String managerJson = viewPageCache.getPageCache().get(cacheKey);
        // The optional supplier is called only to put a prefix on the log line.
        logger.info((Objects.isNull(message) ? "" :
                message.get()) + "从缓存中获取对象【%s】，缓存key【%s】，对象序列化值【%s】", clazz.getName(), cacheKey, managerJson);
        return FpmSerializeUtil.deserialize(managerJson, clazz);
    }

    /**
     * 报表对象放入缓存
     *
     * @param viewPageCache 拥有pageCache的对象
     * @param cacheObject   放入缓存的对象
     */
    public static void cache(IViewPageCache viewPageCache, Object cacheObject) {
        cache(viewPageCache, cacheObject, null);
    }

    public static void cache(IViewPageCache viewPageCache, Object cacheObject, Supplier<String> supplier) {
        cache(viewPageCache, cacheObject, viewPageCache.getClass().getName(), supplier);
    }

    public static void cache(IViewPageCache viewPageCache, Object cacheObject, String cacheKey, Supplier<String> supplier) {
        // Strings are stored as given, without serialization; every other object goes through
        // FpmSerializeUtil.
        String serialJson = cacheObject instanceof String ? (String) cacheObject :  FpmSerializeUtil.serialize(cacheObject);
        logger.info((Objects.isNull(supplier) ? ""
                : supplier.get()) + "将【%s】放入缓存，缓存key【%s】，对象序列化值【%s】", cacheObject.getClass().getName(), cacheKey, serialJson);
        viewPageCache.getPageCache().put(cacheKey, serialJson);
    }
}

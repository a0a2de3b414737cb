package kd.tmc.fpm.business.mvc.view;

import kd.bos.form.IPageCache;

/**
 * 拥有页面缓存(pageCache)的对象
 */
public interface IViewPageCache {

    /**
     * 获取页面缓存
     */
    IPageCache getPageCache();
}

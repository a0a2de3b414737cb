/*
 * Reads fpm application parameters for the current request's organisation, resolving the app id on
 * each call and passing it to the inherited TmcParameterHelper lookups.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class SystemParameterHelper extends TmcParameterHelper {

    public static final String APPID = "fpm";

    /**
     * 获取系统参数
     */
    public static boolean getAppBoolParameter(final String key) {
        return getAppBoolParameter(SystemParameterHelper.getAppid(), RequestContext.get().getOrgId(),key);
    }

    public static String getAppStringParameter(final String key) {
        return getAppStringParameter(SystemParameterHelper.getAppid(), RequestContext.get().getOrgId(),key);
    }

    public static int getAppIntParameter(final String key) {
        return getAppIntParameter(SystemParameterHelper.getAppid(), RequestContext.get().getOrgId(),key);
    }

    /**
     * Maps the app number "fpm" to the app's id through the metadata cache.
     */
    public static String getAppid() {
        AppInfo appInfo = AppMetadataCache.getAppInfo(APPID);
        return appInfo.getId();
    }


}

/*
 * Supplies localized prompt texts through ResManager.loadKDString, each under its own resource id
 * in the tmc-fpm-common project, with the Chinese text as default; the methods are instance
 * methods, so callers need an object.
 */
package kd.tmc.fpm.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class FpmBizResource {
    public String getTipBodySysShort() {
        return ResManager.loadKDString("请先选择体系", "FpmBizResource_0", "tmc-fpm-common");
    }

    public String getTipReportTypeShort() {
        return ResManager.loadKDString("请先选择体系下的编报类型", "FpmBizResource_1", "tmc-fpm-common");
    }

    public String getTipReportOrgPeriodShort() {
        return ResManager.loadKDString("请先选择编报主体及编报期间", "FpmBizResource_2", "tmc-fpm-common");
    }
}

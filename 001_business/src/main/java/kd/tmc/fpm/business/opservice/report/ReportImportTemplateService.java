/*
 * Import-template operation built on the shared business operation base; its process step leaves
 * the passed bills unchanged.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description 导入模板服务
 */
public class ReportImportTemplateService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }
}

/*
 * Rebuilds the row and column layout entries of analysis and statistic templates from their
 * dimension settings when they are saved. For each such template the layoutentry collection is
 * cleared, and one layout row is created per non-detail dimension setting. Each row copies the
 * setting's dimension, type, hide, level, subtotal and expand flags, and its chosen members are
 * loaded into the expandmember multi-value field. Nothing is saved here; the rows are changed on
 * the objects passed in.
 */
package kd.tmc.fpm.business.opservice.template;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

/**
 * 分析模板保存的时候，根据表页维度字段，动态生成行列维度分录
 */
public class AnalysisTemplateSaveService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 只有分析和统计模板才做处理
            if (!TemplateUsesEnum.ANALYSIS.getValue().equals(dynamicObject.getString("templateuses"))&&
                    !TemplateUsesEnum.STATISTIC.getValue().equals(dynamicObject.getString("templateuses"))){
                // Templates of any other use keep their layout entries untouched.
                continue;
            }
            DynamicObjectCollection dimSets = dynamicObject.getDynamicObjectCollection("dimsettingentry");
            DynamicObjectCollection layouts = dynamicObject.getDynamicObjectCollection("layoutentry");
            // Cleared first so the layout is regenerated from scratch on every save; the new rows
            // follow the order of dimsettingentry.
            layouts.clear();
            // 根据表页的情况, 设置行列
            for (DynamicObject dimSet : dimSets) {
                if (dimSet.getBoolean("isdetaildim")){
                    // Detail dimensions get no layout row.
                    continue;
                }
                DynamicObject dO = new DynamicObject( layouts.getDynamicObjectType());
                dO.set("layoutdim", dimSet.get("dimbd"));
                dO.set("dimtype", dimSet.get("type"));
                dO.set("dimhide", dimSet.get("ishide"));

                Object[] ids =
                        dimSet.getDynamicObjectCollection("plantemplatemember").stream().map(item -> item.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).toArray();
                // Members chosen in plantemplatemember are loaded as full fpm_member objects by
                // their ids and wrapped into the expandmember collection of the new row.
                DynamicObject[] memArr = TmcDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fpm_member"));
                DynamicObjectCollection memList = TmcDataServiceHelper.generateMultiPropValue(dO, dO.getDynamicObjectType(), "expandmember", memArr);
                dO.set("expandmember", memList);
                dO.set("dimlevel", dimSet.get("level"));
                dO.set("iscontaintotal", dimSet.get("containsubtotal"));
                dO.set("isexpandmem", dimSet.get("isopen"));

                layouts.add(dO);
            }


        }
    }
}

/*
 * Blocks disabling a report type while any enabled body system record still references it through
 * an entry row whose status is enable. Each selected type gets its own query. When matches exist,
 * the records are reloaded in full to read their names, and one error lists them all.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * <p>
 * 编报类型禁用操作校验器
 */
public class OrgReportTypeDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The type's name is needed for the error text.
        List<String> selector = super.getSelector();
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for(ExtendedDataEntity entity : extendedDataEntities){
            //获取当前编报类型
            DynamicObject dyObj = entity.getDataEntity();
            Object id = dyObj.get("id");
            //禁用时，保证此编报类型没有被引用
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("enable","=" ,'1'));
            // Disabled systems do not block the operation, because the first filter requires an
            // enabled system.
            qFilterList.add(new QFilter("applyrereportentry.rerporttype.id","=" ,id));
            qFilterList.add(new QFilter("applyrereportentry.rereporttypestatus","=" ,"enable"));
            // Only ids are loaded here; the second load fetches the full records so their names
            // can be read.
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", qFilterList.toArray(new QFilter[]{}));
            if(load.length > 0){
                List<Object> idList = Stream.of(load).map(e -> e.get("id")).collect(Collectors.toList());
                DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
                List<String> reportTypeNameList = Stream.of(dbDataArr).map(e -> e.getString("name")).collect(Collectors.toList());
                // The first placeholder takes the joined system names and the second takes the
                // type's own name, which is the reverse of the delete validator's order.
                addErrorMessage(entity
                        ,String.format(ResManager.loadKDString("禁用失败，请先在体系管理功能中对%1$s内的"+
                                        "所引用的%2$s进行禁用处理后，方可在编报类型中进行禁用处理",
                                "OrgReportTypeDisableValidator_0", "tmc-fpm-business")
                                ,String.join(",", reportTypeNameList)
                                , dyObj.get("name")));
            }

        }
    }
}

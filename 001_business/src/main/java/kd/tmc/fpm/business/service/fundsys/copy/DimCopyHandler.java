/*
 * Copies the dimension records of the source fund system onto the new system made by the earlier
 * step in the chain. It reads the old system id and the new system object from the
 * "fpm_bodysysmanage" entry of the shared context and loads each "fpm_dimension" row bound to the
 * old system. For each of the five fixed types (org, currency, period, subject, metric) it saves a
 * copy of the first matching dimension, then a copy of every dimension of any other type. Each
 * saved copy becomes an old-to-new id pair, and the list goes into the context under
 * "fpm_dimension" for the member step to use.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;

public class DimCopyHandler extends BaseDataCopyHandler {
    @Override
    public void handler() {
        // The first entry must already carry the new system object, so this handler has to run
        // after FundSystemCopyHandler.
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();
        QFilter[] qFilters = new QFilter[]{new QFilter(String.join(".", "bodysystem", "id"), "=", oldSystemId)};
        // Only ids are queried here, and the full records are loaded in the next step so every
        // field can be copied.
        DynamicObjectCollection dimenIdColl = QueryServiceHelper.query("fpm_dimension","id", qFilters);
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        if(EmptyUtil.isNoEmpty(dimenIdColl)){
            List<Object> idList = dimenIdColl.stream().map(e->e.get("id")).collect(Collectors.toList());
            DynamicObject[] dimColl = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimension"));
            DynamicObject bSysManage = (DynamicObject)fundSysInfo.getNewObj();
            List<DynamicObject> dimList = Arrays.stream(dimColl).collect(Collectors.toList());
            // If no dimension loads, the method returns before any list is stored under
            // "fpm_dimension".
            if (CollectionUtils.isEmpty(dimList)){
                return;
            }
            //拷贝机构维度
            copyDim(copyBDInfoS,bSysManage,getDimByType(dimList,DimsionEnums.ORG));
            //拷贝币别维度
            copyDim(copyBDInfoS,bSysManage,getDimByType(dimList,DimsionEnums.CURRENCY));
            //拷贝期间维度
            copyDim(copyBDInfoS,bSysManage,getDimByType(dimList,DimsionEnums.PERIOD));
            //拷贝科目维度
            copyDim(copyBDInfoS,bSysManage,getDimByType(dimList,DimsionEnums.SUBJECT));
            //拷贝指标维度
            copyDim(copyBDInfoS,bSysManage,getDimByType(dimList,DimsionEnums.METRIC));
            //拷贝其他维度
            List<DynamicObject> otherDims = dimList.stream()
                    .filter(item -> {
                        // The "basedata" field holds the type number that is compared with the
                        // enum numbers. The other-types branch needs this so it keeps exactly the
                        // rows that none of the five fixed-type calls handled.
                        String type = item.getString("basedata");
                        return !DimsionEnums.ORG.getNumber().equals(type) &&
                                !DimsionEnums.CURRENCY.getNumber().equals(type) &&
                                !DimsionEnums.PERIOD.getNumber().equals(type) &&
                                !DimsionEnums.SUBJECT.getNumber().equals(type) &&
                                !DimsionEnums.METRIC.getNumber().equals(type);
                    })
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(otherDims)){
                otherDims.forEach(item->{
                    copyDim(copyBDInfoS,bSysManage,item);
                });
            }
        }
        // When the old system has no dimensions, an empty list is still stored, so later steps
        // find an entry.
        context.setCopyBDInfoS("fpm_dimension", copyBDInfoS);
    }

    /**
     * Returns the first dimension whose "basedata" equals the type number, or null if none
     * matches. For example, with two ORG rows only the first is copied, and a null result makes
     * copyDim do nothing.
     */
    private DynamicObject getDimByType(List<DynamicObject> dimList,DimsionEnums dimsionEnums){
        List<DynamicObject> orgDim = dimList.stream()
                .filter(item -> {
                    String type = item.getString("basedata");
                    return  dimsionEnums.getNumber().equals(type);
                }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(orgDim)){
            return orgDim.get(0);
        }
        return null;
    }

    private void copyDim(List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfoS,DynamicObject bSysManage,DynamicObject dim){
        if (Objects.isNull(dim)){
            return;
        }
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
        // Id, system link, audit fields and masterid are left out of the copy so the new record
        // gets its own identity and is bound to the new system.
        DynamicObjectUtil.copy(dim,newDyn,new String[] { "id", "bodysystem", "createtime", "creator", "modifytime", "modifier", "masterid" });
        newDyn.set("bodysystem",bSysManage);
        // The current user is loaded again on every call and stamped as creator.
        DynamicObject user = TmcDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        newDyn.set("creator", user);
        newDyn.set("createtime", new Date());
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});
        // If the save returns nothing, no id pair is recorded, so members of that dimension are
        // later skipped.
        if(EmptyUtil.isEmpty(save[0])){
            return;
        }
        BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
        // The cast assumes the primary key is a Long. The new id is taken from the saved object
        // because no id is set before the save.
        copyBaseDataInfo.setOldId((Long) dim.getPkValue());
        copyBaseDataInfo.setNewId(((DynamicObject)save[0]).getLong("id"));
        copyBDInfoS.add(copyBaseDataInfo);
    }
}

/*
 * Rejects enabling a body system when any of its organization members shares a number with an
 * organization member of another body system that is currently enabled. For each entity it loads
 * its own org-dimension members and looks up same-numbered members under other systems. It then
 * groups those by owning system, loads the systems, and adds one error per enabled system naming
 * the clashing members.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * @description 体系启用校验
 */
public class BodySysMangeEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Member numbers left out of the clash check, so these two members never cause a conflict.
     */
    private static final String[] DEFAULTORGINFO = new String[]{"Org", "OrgNone"};

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applyrereportentry");
        selector.add("applyrereportentry.rerporttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntitys) throws KDBizException {
        for (ExtendedDataEntity entity : extendedDataEntitys) {
            DynamicObject dyObj = entity.getDataEntity();
            Object id = dyObj.get("id");
            // 判断体系内编报组织编号是否在其他体系中存在
            DynamicObject[] currOrgMemberArr = TmcDataServiceHelper.load("fpm_orgmember",
                    "id,number", new QFilter[] {new QFilter("bodysystem","=",id),
                            new QFilter("dimtype","=", DimsionEnums.ORG.getNumber()),
                            new QFilter("number", "not in", DEFAULTORGINFO)});
            // With no organization members of its own there is nothing to compare, so the second
            // query is skipped.
            if(currOrgMemberArr.length > 0){
                List<QFilter> qFilterList = new ArrayList<>(1);
                List<Object> orgNumberList = Stream.of(currOrgMemberArr).map(e -> e.get("number")).collect(Collectors.toList());
                qFilterList.add(new QFilter("bodysystem","!=", id));
                qFilterList.add(new QFilter("number", "in", orgNumberList));
                DynamicObject[] orgMemberArr = TmcDataServiceHelper.load("fpm_orgmember",
                        "bodysystem,number,name", qFilterList.toArray(new QFilter[0]));
                if(orgMemberArr.length > 0){
                    // Rows without a body system are dropped before grouping, since their key
                    // would be null. Each map key is a system id whose list holds that system's
                    // clashing members.
                    Map<Object, List<DynamicObject>> modelNumberMap = Stream.of(orgMemberArr)
                            .filter(i -> i.get("bodysystem.id") != null)
                            .collect(Collectors.groupingBy(i -> i.get("bodysystem.id")));
                    Set<Object> keySet = modelNumberMap.keySet();
                    DynamicObject[] modelDataArr = TmcDataServiceHelper.load(keySet.toArray(),
                            MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
                    for (DynamicObject modelData : modelDataArr) {
                        // Disabled systems are ignored. For example, if members A and B also exist
                        // under an enabled system S, a single message lists A,B together with S's
                        // name.
                        if(modelData.getBoolean("enable")){
                            List<DynamicObject> orgNumberDataList = modelNumberMap.get(modelData.get("id"));
                            List<String> orgNameList = orgNumberDataList.stream().map(e -> e.getString("name")).collect(Collectors.toList());
                            addErrorMessage(entity, String.format(ResManager.loadKDString("体系启用失败！原因为：体系内编报组织”%1$s“已被可用状态下的%2$s关联引用",
                                    "BodySysMangeEnableValidator_0", "tmc-fpm-business"),
                                    String.join(",", orgNameList), modelData.get("name")));
                        }
                    }
                }
            }
        }
    }

}

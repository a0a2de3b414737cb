/*
 * Sets each body system's `orgcontrol` according to which of its ORG members already have
 * report-plan reports. Reports on leaf members and on non-leaf members are counted separately.
 * Leaf reports only, or no reports at all, give LAST_STAGE; non-leaf reports only give MID_STAGE;
 * both give ALL_STAGE. All updated systems are saved together in one new transaction, and any
 * error rolls the whole batch back.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgControlEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 体系升级，根据已有上报计划的编报组织确定体系的编报组织控制字段
 */
public class BodySystemOrgControlFieldUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BodySystemOrgControlFieldUpgradeServiceImpl.class);
    @Override
    public void updateData() {
        logger.info("[BodySystemOrgControlFieldUpgradeServiceImpl] >>>> 体系-编报组织控制字段升级... ");
        // 处理体系
        String prop = String.join(",", "number", "id", "orgcontrol");
        // `isleaf` is the field that splits ORG members into the two groups that are counted.
        String memberProp = String.join(",", "number", "id", "level", "isleaf");
        DynamicObject[] systemDOList = TmcDataServiceHelper.load("fpm_bodysysmanage", prop, null);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // `requiresNew` opens a separate transaction. Closing the handle commits it unless
        // `markRollback` was called.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (DynamicObject system : systemDOList) {
                    long systemId = system.getLong("id");
                    DynamicObject[] orgMembers = TmcDataServiceHelper.load("fpm_member", memberProp, new QFilter[]{
                            new QFilter("bodysystem", "=", systemId),
                            new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber())
                    });
                    // A system with no ORG members is skipped and not added to the save list, so
                    // its `orgcontrol` stays as it was.
                    if (orgMembers == null || orgMembers.length == 0) {
                        continue;
                    }
                    OrgControlEnum finalEnum = null;
                    // 末级编报组织-上报主体
                    OrgControlEnum leafControl = null;
                    // 非末级编报组织
                    OrgControlEnum unLeafControl = null;
                    // 查看是否存在末级预算主体-上报
                    List<Long> leafOrgMemberIds = Arrays.stream(orgMembers).filter(item -> item.getBoolean("isleaf")).map(item -> item.getLong("id")).collect(Collectors.toList());
                    // The count query runs only for a non-empty id list; an empty list leaves that
                    // group's control null.
                    if (CollectionUtils.isNotEmpty(leafOrgMemberIds)) {
                        int count = TmcDataServiceHelper.count("fpm_report", new QFilter[]{
                                new QFilter("reportorg", "in", leafOrgMemberIds),
                                new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())});
                        if (count > 0) {
                            // 末级编报组织-上报主体
                            leafControl = OrgControlEnum.LAST_STAGE;
                        }
                    }
                    List<Long> unLeafOrgMemberIds = Arrays.stream(orgMembers).filter(item -> !item.getBoolean("isleaf")).map(item -> item.getLong("id")).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(unLeafOrgMemberIds)) {
                        int count = TmcDataServiceHelper.count("fpm_report", new QFilter[]{
                                new QFilter("reportorg", "in", unLeafOrgMemberIds),
                                new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())});
                        if (count > 0) {
                            // 非末级编报组织-上报主体
                            unLeafControl = OrgControlEnum.MID_STAGE;
                        }
                    }
                    // A leaf result is LAST_STAGE and a non-leaf result is MID_STAGE. For example,
                    // leaf reports only give LAST_STAGE, and reports in both groups give
                    // ALL_STAGE.
                    if (leafControl == null && unLeafControl == null) {
                        finalEnum = OrgControlEnum.LAST_STAGE;
                    } else if (leafControl != null && unLeafControl == null) {
                        finalEnum = OrgControlEnum.LAST_STAGE;
                    } else if (leafControl == null) {
                        // At this point `leafControl` is null, so `unLeafControl` must be set, and
                        // the system gets MID_STAGE.
                        finalEnum = OrgControlEnum.MID_STAGE;
                    } else {
                        finalEnum = OrgControlEnum.ALL_STAGE;
                    }
                    system.set("orgcontrol", finalEnum.getCode());
                    dynamicObjects.add(system);
                }
                // One save covers every changed system, so a failure here rolls back all of them.
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            } catch (Throwable ex) {
                logger.error("[MemberAggFieldUpgradeServiceImpl] 升级失败，原因：{}", ex.getMessage(), ex);
                // The error is logged and not rethrown, so the caller sees a normal return even
                // though no system was updated.
                tx.markRollback();
            }
        }
        logger.info("[BodySystemOrgControlFieldUpgradeServiceImpl] >>>> 体系-编报组织控制字段升级结束... ");
    }
}

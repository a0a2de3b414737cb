/*
 * Carries the bills to inspect together with the control config item they are checked against. The
 * entity type is derived from the first bill when the list is not empty, and otherwise stays null
 * until it is set.
 */
package kd.tmc.fpm.business.mvc.service.inspection.param;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlConfig;

/**
 * 数据巡检的业务参数
 *
 */
public class InspectParam {

    /**
     * 数据巡检业务参数
     */
    private List<BillBizInfo> billBizInfoList;

    /**
     * 控制项配置
     */
    private InspectControlConfig.InspectControlConfigItem inspectControlConfigItem;

    /**
     * 实体标识
     */
    private String entityType;

    /**
     * Only the first bill's entity type is read, so the list is treated as belonging to one entity
     * type; with an empty list entityType is not set.
     */
    public InspectParam(List<BillBizInfo> billBizInfoList,
                        InspectControlConfig.InspectControlConfigItem inspectControlConfigItem) {
        this.billBizInfoList = billBizInfoList;
        this.inspectControlConfigItem = inspectControlConfigItem;
        if (EmptyUtil.isNoEmpty(this.billBizInfoList)) {
            this.entityType = this.billBizInfoList.get(0).getEntityType();
        }
    }

    public List<BillBizInfo> getBillBizInfoList() {
        return billBizInfoList;
    }

    public void setBillBizInfoList(List<BillBizInfo> billBizInfoList) {
        this.billBizInfoList = billBizInfoList;
    }

    public InspectControlConfig.InspectControlConfigItem getInspectControlConfigItem() {
        return inspectControlConfigItem;
    }

    public void setInspectControlConfigItem(InspectControlConfig.InspectControlConfigItem inspectControlConfigItem) {
        this.inspectControlConfigItem = inspectControlConfigItem;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public boolean isEmpty() {
        return EmptyUtil.isEmpty(billBizInfoList);
    }

    /**
     * The copy gets a new ArrayList holding the same BillBizInfo objects, so removing bills from
     * one list leaves the other intact while changes to a bill are seen by both; the config item
     * is null in the copy and entityType is derived again from the first bill; a null bill list is
     * not accepted, since the ArrayList constructor throws on null.
     */
    public InspectParam copy() {
        return new InspectParam(
                new ArrayList<>(billBizInfoList),
                null
        );
    }
}

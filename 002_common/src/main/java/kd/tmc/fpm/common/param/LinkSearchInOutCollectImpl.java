/*
 * Link-search settings with localized captions loaded through ResManager for both the list and the
 * form. A list appears only when more than one record matches, and records show as bills.
 */
package kd.tmc.fpm.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class LinkSearchInOutCollectImpl implements LinkSearchSubParam {

    @Override
    public String getListFormCaption() {
        return ResManager.loadKDString("收支计划池列表", "LinkSearchInOutCollectImpl_0", "tmc-fpm-common");
    }

    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        // The localized template's %1$s slot receives the record's billno, so billno B01 is
        // appended where the placeholder sits.
        return String.format(ResManager.loadKDString("收支计划采集单%1$s", "LinkSearchInOutCollectImpl_1", "tmc-fpm-common"), dataEntity.getString("billno"));
    }

    @Override
    public boolean showFormList(int size) {
        return size > 1;
    }

    @Override
    public BillModel showBillModel() {
        return BillModel.BILL;
    }
}

/*
 * Summary-plan record link search that always shows the list and captions forms by billno. Forms
 * open in EDIT status with the pageType custom parameter set to view.
 */
package kd.tmc.fpm.common.param;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class LinkSearchSumPlanRecordImpl implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return true;
    }

    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        return dataEntity.getString("billno");
    }

    @Override
    public void customFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("pageType", "view");
        formShowParameter.setStatus(OperationStatus.EDIT);
    }
}

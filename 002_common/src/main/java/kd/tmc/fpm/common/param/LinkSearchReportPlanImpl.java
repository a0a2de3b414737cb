/*
 * Report-plan link search that never opens a list and captions forms by billno. Each form opens in
 * EDIT status, carrying pageType view as a custom parameter.
 */
package kd.tmc.fpm.common.param;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class LinkSearchReportPlanImpl implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return false;
    }

    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        return dataEntity.getString("billno");
    }

    @Override
    public void customFormShowParameter(FormShowParameter formShowParameter) {
        // The status stays EDIT while pageType says view; both are written onto the caller's
        // parameter object.
        formShowParameter.setCustomParam("pageType", "view");
        formShowParameter.setStatus(OperationStatus.EDIT);

    }
}

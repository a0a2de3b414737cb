/*
 * Report-plan list link search that captions forms by billno and lists only when more than one
 * record matches. It opens forms in EDIT status with pageType view.
 */
package kd.tmc.fpm.common.param;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class LinkSearchReportPlanListImpl implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return size > 1;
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

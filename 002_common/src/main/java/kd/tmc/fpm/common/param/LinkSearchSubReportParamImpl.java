/*
 * Sub-report link search that captions each form by its backed-up template's name and number. It
 * shows a list only above five matches and opens forms in EDIT status with pageType view.
 */
package kd.tmc.fpm.common.param;

import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
 * @Description 子报表快查
 */
public class LinkSearchSubReportParamImpl implements LinkSearchSubParam {
    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        if (Objects.isNull(dataEntity)) {
            return "";
        }
        // The caption comes from the templatebak reference, not the report itself; name Cash and
        // number T01 give "Cash(T01)".
        DynamicObject childReportTemplateBakDy = dataEntity.getDynamicObject("templatebak");
        return childReportTemplateBakDy.getString("name") + "(" + childReportTemplateBakDy.getString("number") + ")";
    }

    @Override
    public boolean showFormList(int size) {
        // Up to five matches skip the list; six or more show it.
        return size > 5;
    }

    @Override
    public void customFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("pageType", "view");
        formShowParameter.setStatus(OperationStatus.EDIT);
    }
}

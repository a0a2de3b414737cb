/*
 * Defines per-scenario hooks for link searches, each with a fallback. By default there is no list
 * caption and no list, the primary key is the form caption, records show as forms, and the show
 * parameter is left as is. Implementations override only what differs.
 */
package kd.tmc.fpm.common.param;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
* @Description 列表和单据详情界面特殊参数设置
*/
public interface LinkSearchSubParam {

    default String getListFormCaption() {
        return "";
    }

    default boolean showFormList(int size) {
        return false;
    }

    default String getFormCaption(DynamicObject dataEntity) {
        // A null entity gives an empty caption; otherwise the caption is the primary key value's
        // toString.
        return Objects.isNull(dataEntity) ? "" : dataEntity.getPkValue().toString();
    }

    default BillModel showBillModel() {
        return BillModel.FORM;
    }

    default void customFormShowParameter(FormShowParameter formShowParameter) {
    }

    enum BillModel {
        FORM, BILL
    }
}

/*
 * Produces the sixteen default detail-plan field rows for a model and checks whether a dimension
 * may stop being shown. A static block builds oppType, four pairs of entity number and localized
 * label whose labels become the counterparty-type option text, and eight template maps for the
 * preset fields. initData creates sixteen fpm_detailplanfields objects: positions 0 to 7 copy
 * those templates and are flagged syssetpre, positions 8 to 15 become spare slots EXTRA_1 to
 * EXTRA_8 carrying only fieldname and detaildimtype. showChangeValidator queries the model's
 * detail templates that show a given dimension.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class DetailPlanFieldsHelper {

    /**
     * Eight preset templates in a fixed order; initData reads them by index 0 to 7, so the list
     * needs at least eight entries and its order sets each preset field's sort value.
     */
    private static final List<Map<String,Object>> entryDefaultDataList = new ArrayList<> (14);
    /**
     * Raw Pair of entity number (left) and localized label (right); only the labels are read in
     * this file.
     */
    private static final List<Pair> oppType = new ArrayList<>();

    static {

        // The left values are entity numbers for customer, supplier, user and org; the right
        // values are labels loaded through ResManager with their own resource keys.
        oppType.add(Pair.of("bd_customer",ResManager.loadKDString("客户","DetailPlanFieldsHelper_0","tmc-fpm-common")) );
        oppType.add(Pair.of("bd_supplier",ResManager.loadKDString("供应商","DetailPlanFieldsHelper_1","tmc-fpm-common")) );
        oppType.add(Pair.of("bos_user",ResManager.loadKDString("职员","DetailPlanFieldsHelper_2","tmc-fpm-common")) );
        oppType.add(Pair.of("bos_org",ResManager.loadKDString("公司","DetailPlanFieldsHelper_3","tmc-fpm-common")) );
        // Each label is turned into text with + "", so a null label would become the text "null"
        // instead of throwing.
        List<String> oppTypeNameList = oppType.stream().map(i -> i.getRight() + "").collect(Collectors.toList());

        // Each template holds fieldname and name, both taken from the enum's name, plus datatype,
        // show and mandatory flags and detaildimtype; only counterparty type, counterparty name
        // and plan amount are mandatory.
        Map<String,Object> entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.CONNTERPARTY_TYPE.getName());
        entryData.put("name",DetailDimTypeEnum.CONNTERPARTY_TYPE.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.MUTIBASEDATA.getValue());
        // Option text is the four labels comma-joined in oppType order, e.g. labels A, B, C, D
        // give "A,B,C,D"; no other template has an option.
        entryData.put("option",String.join(",", oppTypeNameList));
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.TRUE);
        entryData.put("detaildimtype", DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.COUNTERPARTY_NAME.getName());
        entryData.put("name",DetailDimTypeEnum.COUNTERPARTY_NAME.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.BASEDATA.getValue());
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.TRUE);
        entryData.put("detaildimtype", DetailDimTypeEnum.COUNTERPARTY_NAME.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.BANK_CATE.getName());
        entryData.put("name",DetailDimTypeEnum.BANK_CATE.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.BASEDATA.getValue());
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.FALSE);
        entryData.put("detaildimtype", DetailDimTypeEnum.BANK_CATE.getValue());
        // Bank category and business partner are the only templates that name a base-data entity.
        entryData.put("basedatatype", "bd_bankcgsetting");
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.CONTRACT_NO.getName());
        entryData.put("name",DetailDimTypeEnum.CONTRACT_NO.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.TEXT.getValue());
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.FALSE);
        entryData.put("detaildimtype", DetailDimTypeEnum.CONTRACT_NO.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.CONTRACT_NAME.getName());
        entryData.put("name",DetailDimTypeEnum.CONTRACT_NAME.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.TEXT.getValue());
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.FALSE);
        entryData.put("detaildimtype", DetailDimTypeEnum.CONTRACT_NAME.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.PLAN_DATE.getName());
        entryData.put("name",DetailDimTypeEnum.PLAN_DATE.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.DATE.getValue());
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.FALSE);
        entryData.put("detaildimtype", DetailDimTypeEnum.PLAN_DATE.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.PLAN_AMOUNT.getName());
        entryData.put("name",DetailDimTypeEnum.PLAN_AMOUNT.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.AMOUNT.getValue());
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.TRUE);
        entryData.put("detaildimtype", DetailDimTypeEnum.PLAN_AMOUNT.getValue());
        entryDefaultDataList.add(entryData);

        entryData = new HashMap<> (7);
        entryData.put("fieldname", DetailDimTypeEnum.BUSINESS_PARTNER.getName());
        entryData.put("name",DetailDimTypeEnum.BUSINESS_PARTNER.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.BASEDATA.getValue());
        entryData.put("isshow",Boolean.TRUE);
        entryData.put("ismustinput",Boolean.FALSE);
        entryData.put("detaildimtype", DetailDimTypeEnum.BUSINESS_PARTNER.getValue());
        entryData.put("basedatatype", "bd_bizpartner");
        entryDefaultDataList.add(entryData);

    }

    /**
     * Builds the rows in memory against the given model object and returns them without saving.
     */
    public static List<DynamicObject> initData(DynamicObject model) {
        List<DynamicObject> dataList = new ArrayList<>(15);
        // Sixteen rows, count 0 to 15; sort is count + 1, so sort values run 1 to 16 with the
        // presets first.
        for (int count = 0; count < 16; count++) {
            DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_detailplanfields");
            newObj.set("bodysys", model);
            // createtime and modifytime each take their own new Date(), so the two can differ
            // slightly.
            newObj.set("createtime", new Date());
            // Creator and modifier both come from the current request's user id, not from the
            // model.
            newObj.set("creator", RequestContext.get().getUserId());
            newObj.set("enable", "1");
            // Every row starts enabled and already in audit status.
            newObj.set("status", BillStatusEnum.AUDIT.getValue());
            newObj.set("sort",count + 1);
            newObj.set("modifytime", new Date());
            newObj.set("modifier", RequestContext.get().getUserId());
            // Rows 0 to 7 copy template count; keys a template lacks (option on all but the first,
            // basedatatype on most) are written as null because Map.get returns null.
            if (count < 8) {
                Map<String, Object> defaultDataMap = entryDefaultDataList.get(count);
                newObj.set("fieldname", defaultDataMap.get("fieldname"));
                newObj.set("name", defaultDataMap.get("name"));
                newObj.set("datatype", defaultDataMap.get("datatype"));
                newObj.set("option", defaultDataMap.get("option"));
                newObj.set("isshow", defaultDataMap.get("isshow"));
                newObj.set("ismustinput", defaultDataMap.get("ismustinput"));
                newObj.set("detaildimtype", defaultDataMap.get("detaildimtype"));
                newObj.set("basedatatype", defaultDataMap.get("basedatatype"));
                newObj.set("syssetpre", Boolean.TRUE);
            } else {
                newObj.set("syssetpre", Boolean.FALSE);
                // The switch maps count 8 to EXTRA_1 up to count 15 to EXTRA_8, one slot per
                // remaining row.
                switch (count) {
                    case 8:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_1.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_1.getValue());
                        break;
                    case 9:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_2.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_2.getValue());
                        break;
                    case 10:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_3.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_3.getValue());
                        break;
                    case 11:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_4.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_4.getValue());
                        break;
                    case 12:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_5.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_5.getValue());
                        break;
                    case 13:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_6.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_6.getValue());
                        break;
                    case 14:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_7.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_7.getValue());
                        break;
                    case 15:
                        newObj.set("fieldname", DetailDimTypeEnum.EXTRA_8.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_8.getValue());
                        break;
                    default:
                        break;
                }
            }
            dataList.add(newObj);
        }

        return dataList;
    }

    /**
     * Returns false when at least one detail-type template of this model has a dimension entry for
     * dimId whose ishide is not "1", meaning the dimension is shown there; returns true when no
     * such template exists.
     */
    public static Boolean showChangeValidator(Object modelId, Object dimId) {

        //校验使用单据数据：明细（自身空间下单据）
        DynamicObjectCollection templateIdColl = QueryServiceHelper.query("fpm_template", "id", new QFilter[]{
            new QFilter("templatetype", "=", TemplateTypeEnum.DETAIL.getValue()),
            new QFilter("model.id", "=", modelId),
            new QFilter("dimsettingentry.dim", "=", dimId),
            new QFilter("dimsettingentry.ishide", "!=", "1")
        });
        // Any matching row at all blocks the change; the returned ids themselves are not read.
        if (templateIdColl.size() > 0) {
            //该维度值被单据使用，不可取消显示
            return false;
        }
        return true;
    }
}

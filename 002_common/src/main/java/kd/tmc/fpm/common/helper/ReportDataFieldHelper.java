/*
 * Holds static lookup tables, filled once in the static initializer, that map dimension numbers,
 * detail-dimension type values and metric codes to dotted entry.field paths of a plan report.
 * Main-dimension paths sit under maindimentry and detail-dimension paths under detailentry.
 * TYPE_MAPPING_MAP merges both tables, and REDUNDANT_FIELD_MAPPING_MAP lists the allowed values of
 * a few flag fields. The CUSTOM dimension maps to three comma-joined paths, which
 * mainPropMapByDimensionNumbers splits and hands out one at a time.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.util.StringUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateMetricTypeEnum;

/**
 * 计划表MetadataID对应字段缓存集合工具
 */
public class ReportDataFieldHelper {

    // 主维度对应的字段
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    // 明细维度对应的字段
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    // 所有维度对应的字段
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();
    // 指标对应的字段
    public static final Map<String, String> METRIC_MAPPING_MAP = new HashMap<>();
    // 过滤属性和实际值
    public static final Map<String, List<String>> REDUNDANT_FIELD_MAPPING_MAP = new HashMap<>();

    static {
        MAINDIM_ENTRY_MAPPING_MAP.put(DimsionEnums.ORG.getNumber(), String.join(".", "maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimsionEnums.CURRENCY.getNumber(), String.join(".", "maindimentry", "currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimsionEnums.PERIOD.getNumber(), String.join(".", "maindimentry", "periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimsionEnums.SUBJECT.getNumber(), String.join(".", "maindimentry", "subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimsionEnums.COMPANY.getNumber(), String.join(".", "maindimentry", "companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimsionEnums.SETLTMENT.getNumber(), String.join(".", "maindimentry", "settletypemem"));
        // The CUSTOM value is the single string
        // "maindimentry.extmem1,maindimentry.extmem2,maindimentry.extmem3", and
        // getMainPropByDimensionNumber returns it joined like that.
        MAINDIM_ENTRY_MAPPING_MAP.put(DimsionEnums.CUSTOM.getNumber(),
                String.join(",",
                        String.join(".", "maindimentry", "extmem1"),
                        String.join(".", "maindimentry", "extmem2"),
                        String.join(".", "maindimentry", "extmem3")));

        // Keys are lowercased, so lookups must pass the lowercase form of the type value.
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().toLowerCase(),
                String.join(".", "detailentry", "opusertype"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.COUNTERPARTY_NAME.getValue().toLowerCase(),
                String.join(".", "detailentry", "opusername"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.BANK_CATE.getValue().toLowerCase(),
                String.join(".", "detailentry", "bankcate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.CONTRACT_NO.getValue().toLowerCase(),
                String.join(".", "detailentry", "contractno"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.CONTRACT_NAME.getValue().toLowerCase(),
                String.join(".", "detailentry", "contractname"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.PLAN_DATE.getValue().toLowerCase(),
                String.join(".", "detailentry", "plandate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.BANK_ACCOUNT.getValue().toLowerCase(),
                String.join(".", "detailentry", "bankaccount"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.BUSINESS_PARTNER.getValue().toLowerCase(),
                String.join(".", "detailentry", "businesspartner"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_1.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext1"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_2.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext2"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_3.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext3"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_4.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext4"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_5.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext5"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_6.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext6"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_7.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext7"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimTypeEnum.EXTRA_8.getValue().toLowerCase(),
                String.join(".", "detailentry", "detailext8"));

        // The main table is copied before the detail table, so on a shared key the detail path
        // would win.
        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);

        METRIC_MAPPING_MAP.put(TemplateMetricTypeEnum.PLANAMT.getCode(), String.join(".", "maindimentry", "planamt"));
        METRIC_MAPPING_MAP.put(TemplateMetricTypeEnum.LOCKAMT.getCode(), String.join(".", "maindimentry", "lockamt"));
        METRIC_MAPPING_MAP.put(TemplateMetricTypeEnum.ORIGINALPLANAMT.getCode(), String.join(".", "maindimentry", "orgplanamt"));
        METRIC_MAPPING_MAP.put(TemplateMetricTypeEnum.ACTMAT.getCode(), String.join(".", "maindimentry", "realamt"));
        METRIC_MAPPING_MAP.put(TemplateMetricTypeEnum.PLANREFERENCEAMT.getCode(), String.join(".", "maindimentry", "planreferenceamt"));
        METRIC_MAPPING_MAP.put(TemplateMetricTypeEnum.REPORTPLANAMT.getCode(), String.join(".", "maindimentry", "reportplanamt"));
        // offsetMetric is a literal key with no TemplateMetricTypeEnum code behind it.
        METRIC_MAPPING_MAP.put("offsetMetric", String.join(".", "maindimentry", "offsetamt"));

        REDUNDANT_FIELD_MAPPING_MAP.put("effectflag", newArrayList("0", "1"));
        REDUNDANT_FIELD_MAPPING_MAP.put("maintable", newArrayList("0", "1"));
        // amountunit allows every AmountUnitEnum value, in declaration order.
        REDUNDANT_FIELD_MAPPING_MAP.put("amountunit", Arrays.stream(AmountUnitEnum.values()).map(AmountUnitEnum::getValue).collect(Collectors.toList()));
    }


    /**
     * 根据维度Number获取主表维度字段
     */
    public static String getMainPropByDimensionNumber(String number) {
        return MAINDIM_ENTRY_MAPPING_MAP.get(number);
    }

    /**
     * 根据维度Number List获取主表维度字段
     */
    public static Map<String, List<String>> mainPropMapByDimensionNumbers(List<String> numberList) {
        // Numbers without a main-dimension mapping are skipped; a repeated non-custom number
        // simply replaces its entry with the same single path.
        Map<String, List<String>> props = new HashMap<>(numberList.size());

        // index counts CUSTOM occurrences only, so the n-th CUSTOM in the list takes the n-th
        // extmem path.
        int index = 0;
        for (String number : numberList) {
            String prop = MAINDIM_ENTRY_MAPPING_MAP.get(number);
            if (StringUtils.isEmpty(prop)) continue;

            // Example: a list with ORG, CUSTOM, CUSTOM gives ORG -> [maindimentry.orgmem] and
            // CUSTOM -> [maindimentry.extmem1, maindimentry.extmem2]. A fourth CUSTOM would index
            // split[3] and throw ArrayIndexOutOfBoundsException.
            if (DimsionEnums.CUSTOM.getNumber().equals(number)) {
                String[] split = prop.split(",");
                // computeIfAbsent creates the list on the first CUSTOM, so the computeIfPresent
                // that follows always finds a list to append to.
                props.computeIfAbsent(number, k -> new ArrayList<>());
                int finalIndex = index;
                props.computeIfPresent(number, (k,v)->{
                    v.add(split[finalIndex]);
                    return v;
                });
                index++;
                continue;
            }
            // singletonList is immutable, unlike the ArrayList built for CUSTOM.
            props.put(number, Collections.singletonList(prop));
        }
        return props;
    }

    public static String getMetricPropByMetricNumber(String number) {
        return METRIC_MAPPING_MAP.get(number);
    }

    /**
     * Builds a mutable ArrayList from varargs, sized exactly to the element count.
     */
    private static <E> ArrayList<E> newArrayList(E... elements) {
        ArrayList<E> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }

}

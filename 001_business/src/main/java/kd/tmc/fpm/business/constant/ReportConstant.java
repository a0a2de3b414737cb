/*
 * Builds lookup tables once, at class load, from dimension type numbers to form field keys. Main
 * dimensions map to main_* fields and detail dimensions to detail_* fields. Each table also exists
 * in a form whose fields are prefixed with their entry entity name, and combined tables merge main
 * and detail keys. The static block fills the short-name maps first and derives the prefixed and
 * combined maps from them, so the derived maps hold exactly the keys put above them. The two MAIN
 * maps are modifiable HashMap copies; the others are unmodifiable views.
 */
package kd.tmc.fpm.business.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class ReportConstant {
    //维度的分录对应
    public static final Map<String,String> MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP;
    /**
     * Detail dimension number to "detail_entryentity.<field>", for example the bank category
     * number to "detail_entryentity.detail_bankcate".
     */
    public static final Map<String,String> DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP;


    /**
     * Short field keys of the main dimensions; the CUSTOM entry holds a comma-separated list of
     * three paths rather than a single field.
     */
    public static final Map<String,String> MAIN_DIM_ENTRY_MAPPING_MAP;
    public static final Map<String,String> DETAIL_DIM_ENTRY_MAPPING_MAP;

    //维度和字段标识对照（主维度与明细维度合并）
    public static final Map<String,String> TYPE_MAPPING_ENTIRE_NAME_MAP;
    /**
     * Union of the main and detail short-name maps; a detail key replaces a main key with the same
     * number.
     */
    public static final Map<String,String> TYPE_MAPPING_MAP;



    static {
        Map<String, String> mainDimensionEntryMappingMap = new HashMap<>(16);
        mainDimensionEntryMappingMap.put(DimensionType.ORG.getNumber(), "main_orgmem");
        mainDimensionEntryMappingMap.put(DimensionType.CURRENCY.getNumber(), "main_currencymem");
        mainDimensionEntryMappingMap.put(DimensionType.PERIOD.getNumber(), "main_periodmem");
        mainDimensionEntryMappingMap.put(DimensionType.SUBJECTS.getNumber(), "main_subjectmem");
        mainDimensionEntryMappingMap.put(DimensionType.COMPANY.getNumber(), "main_companymem");
        mainDimensionEntryMappingMap.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "main_settletypemem");
        // The joined value is
        // "main_extmem1,main_entryentity.main_extmem2,main_entryentity.main_extmem3"; a
        // one-argument String.join returns its element unchanged.
        mainDimensionEntryMappingMap.put(DimensionType.CUSTOM.getNumber(),
                String.join(",",
                        /** 自定义1 **/
                        String.join(".", "main_extmem1"),
                        /** 自定义2 **/
                        String.join(".", "main_entryentity", "main_extmem2"),
                        /** 自定义3 **/
                        String.join(".", "main_entryentity", "main_extmem3")
                )
        );


        Map<String,String> detailDimensionEntryMappingMap = new HashMap<>(32);

        detailDimensionEntryMappingMap.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "detail_opusertype");
        detailDimensionEntryMappingMap.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "detail_opusername");
        detailDimensionEntryMappingMap.put(DetailDimType.BANK_CATE.getNumber(), "detail_bankcate");
        detailDimensionEntryMappingMap.put(DetailDimType.CONTRACT_NO.getNumber(), "detail_contractno");
        detailDimensionEntryMappingMap.put(DetailDimType.CONTRACT_NAME.getNumber(), "detail_contractname");
        detailDimensionEntryMappingMap.put(DetailDimType.PLAN_DATE.getNumber(), "detail_plandate");
        detailDimensionEntryMappingMap.put(DetailDimType.BANK_ACCOUNT.getNumber(), "detail_bankaccount");
        detailDimensionEntryMappingMap.put(DetailDimType.BUSINESS_PARTNER.getNumber(), "detail_businesspartner");

        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_1.getNumber(), "detail_detailext1");
        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_2.getNumber(), "detail_detailext2");
        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_3.getNumber(), "detail_detailext3");
        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_4.getNumber(), "detail_detailext4");
        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_5.getNumber(), "detail_detailext5");
        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_6.getNumber(), "detail_detailext6");
        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_7.getNumber(), "detail_detailext7");
        detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_8.getNumber(), "detail_detailext8");
        

        // Copied so that the putAll on the local main map further down does not add the detail
        // keys to MAIN_DIM_ENTRY_MAPPING_MAP.
        MAIN_DIM_ENTRY_MAPPING_MAP = new HashMap<>(mainDimensionEntryMappingMap);
        // A view over the local detail map, which is only read after this point, so its contents
        // stay fixed.
        DETAIL_DIM_ENTRY_MAPPING_MAP = Collections.unmodifiableMap(detailDimensionEntryMappingMap);
        // The prefix goes in front of the whole value. For CUSTOM the result is therefore
        // "main_entryentity.main_extmem1,main_entryentity.main_extmem2,main_entryentity.main_extmem3",
        // with only the first path gaining the prefix.
        Map<String, String> stringMap = MAIN_DIM_ENTRY_MAPPING_MAP.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> String.join(".", "main_entryentity", entry.getValue())));
        // Copied so that the later putAll of detail entries into stringMap does not reach this
        // map.
        MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP = new HashMap<>(stringMap);

        // toMap would throw on duplicate keys, but the source entries come from a map, so every
        // key is unique.
        Map<String, String> detailMap = DETAIL_DIM_ENTRY_MAPPING_MAP.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> String.join(".", "detail_entryentity", entry.getValue())));
        DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP = Collections.unmodifiableMap(detailMap);

        // From here on the local main map becomes the combined table; the MAIN constants were
        // copied before this point and are unaffected.
        mainDimensionEntryMappingMap.putAll(detailDimensionEntryMappingMap);
        TYPE_MAPPING_MAP = Collections.unmodifiableMap(mainDimensionEntryMappingMap);

        // stringMap now receives the prefixed detail entries, forming the combined prefixed table.
        stringMap.putAll(detailMap);
        TYPE_MAPPING_ENTIRE_NAME_MAP = Collections.unmodifiableMap(stringMap);
    }
}

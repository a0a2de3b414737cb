/*
 * Field keys for a record with two sub-entry tables, entryentity and entryentity_actual, each with
 * a business bill column and paired name/code operation columns. Four read-only lookup maps are
 * built from those keys when the class loads. The static blocks run in textual order, and later
 * blocks read maps that earlier ones built. The table-to-bill map is inverted into a bill-to-table
 * map. The name-to-code map is combined with the per-table code sets to map each operation name
 * field to its table.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class ExecuteTimeProp extends TmcBaseDataProp {

    public static final String BODY_SYS = "bodysys";
    public static final String AUTO_RELEASE = "autorelease";
    public static final String TIME_LIMIT = "timelimit";
    public static final String CONTROLLED_REPORTTYPE = "controlledreporttype";
    public static final String ALLOW_SKIP = "allowskip";

    /**
     * The first sub-entry table; its toolbar button keys and delete operation key follow, then its
     * bill column and three name/code operation pairs.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ENTRY_ENTITY_TOOL_BAR_ADD_ENTRY = "btn_add";
    public static final String ENTRY_ENTITY_TOOL_BAR_DELETE_ENTRY = "btn_del";
    public static final String ENTRY_ENTITY_TOOL_BAR_DELETE_OPERATION = "deleteentry";
    public static final String ENTRY_BUSINESS_BILL = "entry_businessbill";
    public static final String ENTRY_BELONG_APP = "entry_belongapp";
    public static final String ENTRY_PREEMPTED_TIME = "entry_preemptedtime";
    public static final String ENTRY_PREEMPTED_TIME_CODE = "entry_preemptedtimecode";
    public static final String ENTRY_UN_PREEMPTED = "entry_unpreempted";
    public static final String ENTRY_UN_PREEMPTED_CODE = "entry_unpreemptedcode";
    public static final String ENTRY_RELEASE = "entry_release";
    public static final String ENTRY_RELEASE_CODE = "entry_releasecode";

    /**
     * Not used by the maps below, which pair entryentity_actual with ENTRY_ACL_BUSINESS_BILL
     * instead.
     */
    public static final String ENTRY_ACTUAL_BUSINESS_BILL = "entry_actualbusinessbill";
    public static final String ENTRY_ENTITY_ACTUAL = "entryentity_actual";
    public static final String ENTRY_ENTITY_ACTUAL_TOOL_BAR_ADD_ENTRY = "btn_addacl";
    public static final String ENTRY_ENTITY_ACTUAL_TOOL_BAR_DELETE_ENTRY = "btn_delacl";
    public static final String ENTRY_ENTITY_ACTUAL_TOOL_BAR_DELETE_OPERATOR = "deleteentryrow";
    public static final String ENTRY_ACL_BUSINESS_BILL = "entry_aclbusinessbill";
    public static final String ENTRY_ACL_BELONG_APP = "entry_aclbelongapp";
    public static final String ENTRY_ACL_DEDUCTION = "entry_acldeduction";
    public static final String ENTRY_ACL_DEDUCTION_CODE = "entry_acldeductioncode";
    public static final String ENTRY_UN_ACL_DEDUCTION = "entry_unacldeduction";
    public static final String ENTRY_UN_ACL_DEDUCTION_CODE = "entry_unacldeductioncode";
    public static final String ENTRY_RELEASE_ACL_TIME = "entry_releaseacltime";
    public static final String ENTRY_RELEASE_ACL_TIME_CODE = "entry_releaseacltimecode";
    /**
     * In this pair the code side is a FIELD key and the name side a NAME key, but the maps below
     * treat it just like the CODE pairs.
     */
    public static final String ENTRY_FACT_BACK_AMOUNT_FIELD = "entry_factbackamountfield";
    public static final String ENTRY_FACT_BACK_AMOUNT_NAME = "entry_factbackamountname";

    public static final String ENTRY_PREEMPTED_BILL = "entry_preemptedbill";

    public static final String OPERATOR_NAME = "name";
    public static final String OPERATOR_KEY = "key";
    public static final String OPERATOR_TYPE = "type";
    public static final String OPERATOR = "operator";
    public static final String OPERATOR_SELECTED = "operator_selected";

    /**
     * Keys and names use different separators, a comma for joined operator keys and a semicolon
     * for joined operator names, so each joined string must be split with its own character.
     */
    public static final String OPERATOR_KEY_SEPARATOR = ",";
    public static final String OPERATOR_NAME_SEPARATOR = ";";

    public static final String MULTI_BASE_DATA_FIELD_ID = "fbasedataid";

    /**
     * Maps each entry table to the code fields in that table: entryentity has 3 and
     * entryentity_actual has 4, including ENTRY_FACT_BACK_AMOUNT_FIELD. Only the outer map is
     * wrapped read-only; the sets inside are plain HashSet instances shared with every reader.
     */
    public static final Map<String,Set<String>> ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP;
    static {
        Map<String,Set<String>> stringSetMap = new HashMap<String,Set<String>>(4){{
            put(ENTRY_ENTITY, new HashSet<String>(8){{
                add(ENTRY_PREEMPTED_TIME_CODE);
                add(ENTRY_UN_PREEMPTED_CODE);
                add(ENTRY_RELEASE_CODE);
            }});
            put(ENTRY_ENTITY_ACTUAL, new HashSet<String>(8){{
                add(ENTRY_ACL_DEDUCTION_CODE);
                add(ENTRY_UN_ACL_DEDUCTION_CODE);
                add(ENTRY_RELEASE_ACL_TIME_CODE);
                add(ENTRY_FACT_BACK_AMOUNT_FIELD);
            }});
        }};
        ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP= Collections.unmodifiableMap(stringSetMap);
    }

    /**
     * Maps each operation name field to its code field, 7 pairs across both tables; for example,
     * entry_release maps to entry_releasecode.
     */
    public static final Map<String, String> OPERATOR_NAME_KEY_MAP;
    static {
        Map<String, String> name2KeyMap = new HashMap<String, String>(8){{
            put(ENTRY_PREEMPTED_TIME, ENTRY_PREEMPTED_TIME_CODE);
            put(ENTRY_UN_PREEMPTED, ENTRY_UN_PREEMPTED_CODE);
            put(ENTRY_RELEASE, ENTRY_RELEASE_CODE);
            put(ENTRY_ACL_DEDUCTION, ENTRY_ACL_DEDUCTION_CODE);
            put(ENTRY_UN_ACL_DEDUCTION, ENTRY_UN_ACL_DEDUCTION_CODE);
            put(ENTRY_RELEASE_ACL_TIME, ENTRY_RELEASE_ACL_TIME_CODE);
            put(ENTRY_FACT_BACK_AMOUNT_NAME, ENTRY_FACT_BACK_AMOUNT_FIELD);
        }};
        OPERATOR_NAME_KEY_MAP = Collections.unmodifiableMap(name2KeyMap);
    }

    /**
     * Maps each entry table to its business bill column, two pairs.
     */
    public static final Map<String, String> ENTRY_ENTITY_BUSINESS_BILL_MAP;
    static {
        Map<String,String> stringSetMap = new HashMap<String,String>(4){{
            put(ENTRY_ENTITY, ENTRY_BUSINESS_BILL);
            put(ENTRY_ENTITY_ACTUAL, ENTRY_ACL_BUSINESS_BILL);
        }};
        ENTRY_ENTITY_BUSINESS_BILL_MAP= Collections.unmodifiableMap(stringSetMap);
    }
    /**
     * Inverse of ENTRY_ENTITY_BUSINESS_BILL_MAP; for example, entry_aclbusinessbill maps to
     * entryentity_actual. This block must stay below the one that assigns that map, because static
     * blocks run in textual order. Collectors.toMap throws IllegalStateException if two tables
     * ever share a bill column.
     */
    public static final Map<String, String> BUSINESS_BILL_ENTRY_ENTITY_MAP;
    static {
        Map<String, String> stringMap = ENTRY_ENTITY_BUSINESS_BILL_MAP.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        BUSINESS_BILL_ENTRY_ENTITY_MAP= Collections.unmodifiableMap(stringMap);
    }
    /**
     * Maps each operation name field to the entry table that holds it, derived in two steps from
     * the maps above.
     */
    public static final Map<String, String> OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP;
    static {
        // Inverts OPERATOR_NAME_KEY_MAP into code to name; a code shared by two names would make
        // toMap throw.
        Map<String, String> valueNameMap = OPERATOR_NAME_KEY_MAP.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        Map<String,String> result = new HashMap<>(valueNameMap.size());
        for (Map.Entry<String, Set<String>> entity : ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.entrySet()) {
            String entityName = entity.getKey();
            Set<String> opFields = entity.getValue();
            // Worked case: in entryentity_actual the code entry_unacldeductioncode looks up
            // entry_unacldeduction, giving entry_unacldeduction to entryentity_actual. Every one
            // of the 7 codes in the sets has a name, so the result has 7 entries.
            for (String valueField : opFields) {
                // If a code in a set has no entry in OPERATOR_NAME_KEY_MAP, this returns null, and
                // HashMap then stores a null key for that table instead of failing.
                String fieldName = valueNameMap.get(valueField);
                result.put(fieldName, entityName);
            }
        }
        OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP= Collections.unmodifiableMap(result);
    }

}

/*
 * Holds the string keys for the account property settings form. These cover the entry rows, their
 * formula fields, the operations and callbacks, and the tree expand and collapse actions. The
 * class extends no base property class, so only these keys are available through it.
 */
package kd.tmc.fpm.common.property;

/**
 * description:科目属性设置属性
 *
 */
public class AccountPropSettingProp {
    /**
     * Each row of the entry named by ENTRY carries an account, its ways, formula, formula
     * description and template under these keys.
     */
    public static final String ENTRY_ACCOUNT = "account";
    public static final String ENTRY_WAYS = "ways";
    public static final String ENTRY_FORMULA = "formula";
    public static final String ENTRY_FORMULADESC = "formuladesc";
    public static final String ENTRY_TEMPLATE = "template";

    /**
     * Row id and parent id keys, the confirm operation, the formula editor close callback, and the
     * is-main-table page parameter.
     */
    public static final String ENTRY_SETTINGID = "settingid";
    public static final String ENTRY = "entry";
    public static final String ENTRY_NUMBER = "number";
    public static final String OPKEY_CONFIRM = "confirm";
    public static final String CALLBACKKEY_FORMULAEDIT = "close_formulaedit";
    public static final String ENTRY_PID = "pid";
    public static final String PARAM_KEY_ISMAINTABLE = "ismaintable";

    /**
     * Action keys for clearing, batch setting, checking end nodes, and expanding or collapsing all
     * nodes, each with a description variant.
     */
    public static final String CLEAR = "clear";
    public static final String  BATCH_SETTING = "batchset";
    public static final String CHECK_END_NODE = "checkendnode";
    public static final String EXPAND_ALL = "expandall";
    public static final String CLOSE_ALL = "closeall";
    public static final String EXPAND_ALL_DES = "expandalldes";
    public static final String CLOSE_ALL_DES = "closealldes";

}

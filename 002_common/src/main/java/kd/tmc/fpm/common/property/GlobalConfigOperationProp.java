/*
 * Names the toolbar buttons and operations of a global configuration form and groups its parameter
 * keys. GROUPS lists the group keys in order, and groupMap maps each group to the parameter keys
 * it holds, filled once in the static block.
 */
package kd.tmc.fpm.common.property;

import java.util.HashMap;
import java.util.Map;

public class GlobalConfigOperationProp {

    public static final String BAR_SAVE = "bar_save";
    public static final String BAR_REFRESH = "bar_refresh";

    public static final String OP_SAVE = "saveop";
    public static final String OP_REFRESH = "refresh";
    public static final String OP_TEST_CON = "testcon";


    public static final String MDD_CONFIG_GROUP = "mddconfiggroup";
    public static final String MDD_PARAM_SERVER_ADDRESS = "serveraddress";
    public static final String MDD_PARAM_SERVER_PORT = "port";
    public static final String MDD_PARAM_SERVER_USERNAME = "username";
    public static final String MDD_PARAM_SERVER_PASSWORD = "password";
    public static final String MDD_PARAM_START_MDD_SYNC = "startmutilsync";
    public static final String MDD_PARAM_START_MDD_QUERY = "startmutilquery";

    public static final String LER_CONFIG_GROUP = "lerconfiggroup";
    public static final String LER_PARAM_LIMIT_RECORD_SINGLE_SIZE = "lsinglesize";

    /**
     * Holds the same two group keys that groupMap is filled with; a new group needs an entry in
     * both.
     */
    public static final String[] GROUPS = new String[]{MDD_CONFIG_GROUP, LER_CONFIG_GROUP};
    /**
     * A plain, modifiable HashMap that holds two entries after class load: six parameter keys
     * under MDD_CONFIG_GROUP and one under LER_CONFIG_GROUP.
     */
    public static final Map<String, String[]> groupMap = new HashMap<>(16);
    static {
        groupMap.put(MDD_CONFIG_GROUP, new String[]{
                MDD_PARAM_SERVER_ADDRESS,
                MDD_PARAM_SERVER_PORT,
                MDD_PARAM_SERVER_USERNAME,
                MDD_PARAM_SERVER_PASSWORD,
                MDD_PARAM_START_MDD_SYNC,
                MDD_PARAM_START_MDD_QUERY
        });
        groupMap.put(LER_CONFIG_GROUP, new String[]{
            LER_PARAM_LIMIT_RECORD_SINGLE_SIZE
        });
    }

}

package kd.tmc.fpm.common.constant;

/**
 * 类描述：系统参数标识
 */
public class FpmSystemParamConstant {

    /**
     * 服务器地址
     */
    public static final String PARAM_SERVER_ADDRESS = "serveraddress";

    /**
     * 端口号
     */
    public static final String PARAM_SERVER_PORT = "port";

    /**
     * 用户名
     */
    public static final String PARAM_SERVER_USERNAME = "username";

    /**
     * 密码
     */
    public static final String PARAM_SERVER_PASSWORD = "password";

    /**
     * 是否启用多维数据库同步 1-启用；0-禁用
     */
    public static final String PARAM_START_MDD_SYNC = "startmutilsync";

    /**
     * 是否启用多维数据库查询 1-启用；0-禁用
     */
    public static final String PARAM_START_MDD_QUERY = "startmutilquery";
}

/*
 * Collects general string tokens: the app number, separators for splitting or joining field
 * values, and base-data status and leaf flag values. It also holds property names, push-down
 * markers, and dimension names of the multidimensional database. Some separators repeat characters
 * defined elsewhere. DATABASE_FIELD_SEPARATOR and FpmFormConstant.DIM_MEMB_SEPARATOR are both a
 * dot. SPLIT_LINE_FIELD_SEPARATOR equals FpmFormConstant.LONGNUMBER_SEPARAROT. Changing one
 * constant does not change the other.
 */
package kd.tmc.fpm.common.constant;

/**
 *	通用标识
 */
public class GenericConstant {
	
	/**
	 * 预算应用编号
	 */
	public static final String APP_FPM_ID = "fpm";
	
	/**
	 *	单值多选字段间隔标识,
	 */
	public static final String FIELD_SEPARATOR = ",";

	/**
	 * 数据库字段间隔标识
	 */
	public static final String DATABASE_FIELD_SEPARATOR = ".";
	
	/**
	 * 价格拆分编码描述分割标识
	 */
	public static final String SPLIT_FIELD_SEPARATOR = "_";

	/**
	 * 价格拆分编码描述分割标识
	 */
	public static final String SPLIT_LINE_FIELD_SEPARATOR = "-";

	/**
	 *	字符串拼接标识,用于子页面赋值给下拉列表根据;拆分判断单据类型
	 *	Value<基础单据名称;单据类型唯一标识信息>
	 *  Key<基础单据标识,单据类型名称>
	 */
	public static final String STRING_FIELD_LINK_SEPARATOR = ";";
	
	/**
	 * String.split reads its argument as a regex. A colon has no special meaning there. The dot of
	 * DATABASE_FIELD_SEPARATOR does, and matches any character unless quoted.
	 */
	public static final String STRING_COLON_SEPARATOR = ":";
	
	/**
	 *	多值基础资料主键ID
	 */
	public static final String MULTI_BASE_DATA_FIELD_ID = "fbasedataid";
	
	/**
	 *	基础数据可用状态
	 */
	public static final String DATA_BASE_ENABLED = "1";
	
	/**
	 *	基础数据不可用状态
	 */
	public static final String DATA_BASE_DISABLED = "0";
	
	/**
	 *	基础树节点是否为叶子节点属性值
	 */
	public static final String DATA_BASE_TREE_NODE_PROP_IS_LEAF = "isleaf";
	
	/**
	 *	基础树节点值是否为叶子节点 是
	 */
	public static final String DATA_BASE_TREE_NODE_VALUE_IS_LEAF_Y = "1";
	
	/**
	 * 标记下推时的辅助属性，标注源单。
	 */
	public static final String BOTP_DOWN_PUSH_CONVERT_SOURCE = "ConvertSource";
	
	/**
	 * 用户元数据编号
	 */
	public static final String BOS_USER_ENTITY_NUMBER = "bos_user";
	
	/**
	 *	树节点描述分割标识
	 */
	public static final String STRING_DESCRIPTION_SEPARATOR = "/";
	
	/**
	 * 分录序列属性标识
	 */
	public static final String ENTRY_SEQ_PROP = "seq";
	
	/**
	 * #字符分隔标识
	 */
	public static final String FIELD_SEPARATOR_POUND_SIGN ="#";
	
	/**
	 *  下推生单成功标识
	 */
	public static final String SUCCESS_FLAG = "success";
	
	/**
	 * 预算期间维度
	 */
	public static final String MULTI_DIM_DATABASE_REPORT_PERIOD_DIM = "ReportPeriodDim";
	
	/**
	 * 预算版本维度
	 */
	public static final String MULTI_DIM_DATABASE_VERSION_DIM = "version";
	
	/**
	 * 执行字段
	 */
	public static final String MULTI_DIM_DATABASE_MAIN_TABLE_DIM = "maintable";
	
	/**
	 * 预算币种维度
	 */
	public static final String MULTI_DIM_DATABASE_AMOUNT_UNIT_DIM = "amountunit";

	/**
	 * 管控修复操作
	 */
	public static final String INSPECT_CONTROL_OP_NAME = "inspect-repair";


}

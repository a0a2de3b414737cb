/*
 * Holds shared form-level constants: the earliest year, separators for member paths and long
 * numbers, template cache keys, and the cap on shown execution records.
 */
package kd.tmc.fpm.common.constant;

/**
 *	模型元数据动态表单标识
 */
public class FpmFormConstant {
	/**
	 * Boxed Integer, not int, so it is not inlined into callers and is read at run time.
	 */
	public static final Integer FIRST_YEAR = 1990;

	/**
	 * 维度成员路径，点号分割
	 */
	public static final String DIM_MEMB_SEPARATOR = ".";

	/**
	 * 组织和科目等基础资料的全编码分隔符
	 */
	public static final String LONGNUMBER_SEPARAROT = "-";

	/**
	 * 模板缓存标识
	 */
	public static final String KEY_TEMPLATE_ID = "key_template_id";
	/**
	 * 模板缓存信息
	 */
	public static final String KEY_TEMPLATE_BASEINFO = "key_template_baseinfo";
	/**
	 * 联查执行记录时，最多显示的执行记录条数
	 */
	public static final int LINK_SEARCH_EXEC_RECORD_SIZE = 10;

}

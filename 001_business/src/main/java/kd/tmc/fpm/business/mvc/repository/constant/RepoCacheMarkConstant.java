/*
 * String keys under which repository caches store report layout pieces, such as row, column and
 * page dimensions, trees, the fund plan system, formula manager, template and offset. DATADIM_MARK
 * is a format template whose %s slot is filled in to build one key per data-dimension row.
 */
package kd.tmc.fpm.business.mvc.repository.constant;

public class RepoCacheMarkConstant {
    /**
     * 行维度标识
     */
    public static final String ROWDIM_MARK = "rowdim";
    /**
     * 列维度标识
     */
    public static final String COLDIM_MARK = "coldim";

    /**
     * 页面维度标识
     */
    public static final String PAGEDIM_MARK = "pagedim";
    /**
     * 数据维度行标识
     */
    public static final String DATADIM_MARK = "datadim.%srow";

    /**
     * 所有数据维度标识行key
     */
    public static final String ALL_DATADIMMARKKEY_KEY = "allrowkey";

    /**
     * 方案体系标识
     */
    public static final String FUNDPLANSYSTEM_MARK = "fundplansystem";

    /**
     * 公式管理器
     */
    public static final String FORMULA_MANAGER_MARK = "formula.manager";

    /**
     * 报表模板
     */
    public static final String REPORT_TEMPLATE_MARK = "report.template";
    /**
     * 当前页面维度的成员
     */
    public static final String CURR_PAGEDIM_MEMBERS_MARK = "curr.pagedim.members";

    /**
     * Keys for the cached row and column trees. They are mixed-case, unlike the lower-case keys
     * above, so they must be reused exactly as written.
     */
    public static final String ROWTREE_MARK = "rowTree";
    public static final String COLTREE_MARK = "colTree";

    /**
     * Key for a cached offset value.
     */
    public static final String OFFSET_MARK = "offset";
}

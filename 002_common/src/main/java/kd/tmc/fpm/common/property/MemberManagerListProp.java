/*
 * Holds the control keys of a dimension and member management list: buttons, confirm and
 * close-callback keys, import and export menu items, operation keys and popup parameter names. Two
 * static collections build on these keys. ALLBTNKEYS gathers the member-level buttons and menu
 * items so they can be handled as a group. DIM_MEMBER_SAVE_OP_MAP maps a dimension number to the
 * operation that saves its members, and the static block fills it once when the class loads.
 */
package kd.tmc.fpm.common.property;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends no base property class, so unlike most property classes here it inherits no keys; every
 * key it offers is declared below.
 */
public class MemberManagerListProp {

	/**
     * 新增维度
     */
    public static final String BTN_ADDDIM = "btnnew";
    
    /**
     * 修改维度
     */
    public static final String BTN_EDITDIM = "btnedit";
    
    /**
     * 删除维度
     */
    public static final String BTN_DELDIM = "btndel";
    
    /**
     * 批量新增
     */
    public static final String BTN_BATCHADD = "btn_batchadd";
    
    /**
     * 新增成员
     */
    public static final String BTN_ADDMEMBER = "btn_addmember";
    
    /**
     * 删除成员
     */
    public static final String BTN_DELMEMBER = "btn_delmember";
    
    /**
     * 上移
     */
    public static final String BTN_UPMEMBER = "btn_upmove";
    
    /**
     * 下移
     */
    public static final String BTN_DOWNMEMBER = "btn_downmove";
    
    /**
     * 启用
     */
    public static final String BTN_ENABLE = "btn_enable";
    
    /**
     * 禁用
     */
    public static final String BTN_DISABLE = "btn_disable";
    
    /**
     * 系统引入
     */
    public static final String BTN_SYSIMPORT = "btn_sysimport";
    
    /**
     * 文件导出
     */
    public static final String BTN_FILEEXPORT = "btn_fileexport";
    
    /**
     * 维度成员保存按钮
     */
    public static final String BTN_BARITEMAP = "baritemap";
    
    /**
     * 刷新
     */
    public static final String BTN_REFRESH = "tblrefresh";
    
    /**
     * 删除维度提示页面
     */
    public static final String CONFIRM_KEY_DELDIM = "deldimconfirm";
    
    /**
     * 禁用维度提示页面
     */
    public static final String CONFIRM_KEY_DISABLE = "disabledimconfirm";
    
    /**
     * 分隔符
     */
    public static final String SEQ = "sep_";
    
    /**
     * 新增维度回调
     */
    public static final String CLOSE_ADDDIM = "addDimCloseBack";
    
    /**
     *  同步成员回调
     */
    public static final String CLOSE_REFESHMEMBER = "refreshMemberCloseBack";
    
    /**
     *  同步成员-系统引入回调
     */
    public static final String CLOSE_REFESHMEMBER_SYS_IMPORT = "refreshMemberCloseBackSysImport";
    
    /**
     * 批量新增期间回调
     */
    public static final String CLOSE_BATCHADDPERIOD = "batchaddperiod";
    
    /**
     * 维度列表编辑维度关闭回调
     */
    public static final String CLOSE_EDITDIMCLOSE = "editdimclose";
    
    /**
     * 引入成员回调
     */
    public static final String CLOSE_MEMBER_ASYNC_IMPORT = "memberAsyncImportCallBack";
    
    /**
     * 同步汇总配置
     */
    public static final String SYNC_SUM_CONFIG = "syncsumconfig";
    
    /**
     * 导入
     */
    public static final String MORE_IMPORT_DATA = "importdata";
    
    /**
     * 明细导入
     */
    public static final String MORE_IMPORT_DETAILS = "importdetails";
    
    /**
     * 导出(多条件)
     */
    public static final String MORE_EXPORT_DATA_EXPORT = "exportdata_expt";
    
    /**
     * 导出(列表)
     */
    public static final String MORE_EXPORT_BY_LIST = "exportbylist";
    
    /**
     * 导出(文件)
     */
    public static final String MORE_EXPORT_DATA = "exportdata";

    /**
     * 导出(日志)
     */
    public static final String MORE_EXPORT_LOG = "exportlog";
    
    /**
     * 导入导出用户设置
     */
    public static final String MORE_IMPORT_EXPORT_USER_SET = "importexport_userset";
    
    /**
     * Lists 18 keys: the ten member buttons from batch add through disable, the sync-summary
     * config key and the seven more-menu items. BTN_ADDDIM, BTN_EDITDIM, BTN_DELDIM and
     * BTN_REFRESH are left out, so code that walks this array skips the dimension-level buttons
     * and refresh. The array is one shared instance, and writing an element changes it for every
     * reader.
     */
    public static final String[] ALLBTNKEYS = {MemberManagerListProp.BTN_BATCHADD ,MemberManagerListProp.BTN_ADDMEMBER, MemberManagerListProp.BTN_DELMEMBER, MemberManagerListProp.BTN_UPMEMBER,
            MemberManagerListProp.BTN_DOWNMEMBER, MemberManagerListProp.BTN_SYSIMPORT, MemberManagerListProp.BTN_BARITEMAP, MemberManagerListProp.BTN_FILEEXPORT, MemberManagerListProp.BTN_ENABLE, MemberManagerListProp.BTN_DISABLE, MemberManagerListProp.SYNC_SUM_CONFIG, 
            MemberManagerListProp.MORE_IMPORT_DATA,MemberManagerListProp.MORE_IMPORT_DETAILS,MemberManagerListProp.MORE_EXPORT_DATA_EXPORT,MemberManagerListProp.MORE_EXPORT_BY_LIST,MemberManagerListProp.MORE_EXPORT_DATA,MemberManagerListProp.MORE_EXPORT_LOG,MemberManagerListProp.MORE_IMPORT_EXPORT_USER_SET};
    
    /**
     * 保存组织
     */
    public static final String SAVE_ORG_OP = "saveorg";

    /**
     * 保存 -主数据项
     */
    public static final String SAVE_OP = "save";

    /**
     * 提交
     */
    public static final String SUBMIT_OP = "submitop";

    /**
     * 维度对应的成员保存操作
     */
    public static final Map<String, String> DIM_MEMBER_SAVE_OP_MAP = new HashMap<>(2, 1);

    /**
     * 弹窗执行时选择了哪一个维度的参数
     */
    public static final String PARAM_DIM_ID = "dimId";

    /**
     * 弹窗执行时选择了哪一个维度的维度编码
     */
    public static final String PARAM_DIM_NUMBER = "dimNumber";

    /**
     * 弹窗执行时选择了哪一个主体系统的主键id
     */
    public static final String PARAM_SYSTEM_ID = "systemId";
    /**
     * 传递序列化后的数据
     */
    public static final String PARAM_TREE_DATA_SELECTED_RETURN_DATA_JSON = "treeDataSelectedReturnDataJson";


    static {
        // Only the dimension number Org has an entry, mapped to saveorg; get returns null for any
        // other key, including a different casing such as org. With initial capacity 2 and load
        // factor 1 the resize threshold is 2, so the map holds this entry and one more before a
        // third put makes it resize.
        DIM_MEMBER_SAVE_OP_MAP.put("Org", SAVE_ORG_OP);
    }

}

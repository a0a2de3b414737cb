/*
 * Holds the control keys of a two-tree selection form (left and right trees, move and confirm
 * buttons, search boxes, per-side cancel and include-children buttons) and the property names read
 * from tree node data.
 */
package kd.tmc.fpm.common.property;

/**
 * Left and right controls come in pairs, with the left search and button keys ending in _1 and the
 * right ones in _2; only static constants are held, so there is no instance state.
 */
public class TreeDataSelectedProp {

    /* 左树 */
    public static final String HEAD_TREE_LEFT = "treeleft";
    /* 右树 */
    public static final String HEAD_TREE_RIGHT = "treeright";
    /* 向右分配按钮 */
    public static final String HEAD_BTN_GO = "btngo";
    /* 从右取消分配按钮 */
    public static final String HEAD_BTN_BACK = "btnback";
    /* 确认按钮 */
    public static final String HEAD_BTN_CONFIRM = "btnconfirm";
    /* 确认OP */
    public static final String HEAD_OP_CONFIRM = "confirmop";
    /* 左搜索 */
    public static final String HEAD_LEFT_SEARCHAP = "searchap_1";
    /* 右搜索 */
    public static final String HEAD_RIGHT_SEARCHAP = "searchap_2";
    /* 左侧取消选择 */
    public static final String HEAD_CANCLE_SELECT_LEFT = "btn_cancleselect_1";
    /* 右侧取消选择 */
    public static final String HEAD_CANCLE_SELECT_RIGHT = "btn_cancleselect_2";
    /* 左侧反选包含子级 */
    public static final String HEAD_INCLUDESUB_LEFT = "btn_includesub_1";
    /* 右侧反选包含子级 */
    public static final String HEAD_INCLUDESUB_RIGHT = "btn_includesub_2";

    /* 树节点属性 */
    /* ID */
    public static final String TREE_NODE_PROP_ID = "id";
    /* 名称 */
    public static final String TREE_NODE_PROP_NAME = "name";
    /* 编码 */
    public static final String TREE_NODE_PROP_NUMBER = "number";
    /* 父节点ID */
    public static final String TREE_NODE_PROP_PARENTID = "parentid";
    /* 是否叶子 */
    public static final String TREE_NODE_PROP_ISLEAF = "isleaf";
    /* 级次 */
    public static final String TREE_NODE_PROP_LEVEL = "level";
    /* 是否根 */
    public static final String TREE_NODE_PROP_ROOT = "root";
    /* 树节点的Long型编码 */
    public static final String TREE_NODE_PROP_LONGNUMBER = "longnumber";

    /* 是否新增 */
    public static final String TREE_NODE_PROP_ISNEW = "isnew";


}

/*
 * Builds the ORM filters and loads that decide which models (fpm_bodysysmanage records) and which
 * org members (fpm_member rows) the current user may see. Model access comes from
 * getAllAuthQFilter: super users match every row, while others match models they created, manage
 * as listed users or reach through user groups, usually combined with enable = "1". Org access
 * comes from the permission service through getCacheUserPermission, where null stands for every
 * org, and is narrowed to enabled bos_org rows, then mapped onto fpm_member rows through sourceid.
 * Several helpers merge both routes, and the report-type validators check rows before enable or
 * disable operations.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ModelHelper {

    /**
     * Used by getCacheUserPermission to log its arguments and the permitted org ids.
     */
    private static final Log logger = LogFactory.getLog(ModelHelper.class);
    /**
     * 获取授权方案的id列表
     */
    public static List<Long> getAuthModelId() {
        // Only the id column is fetched and read as a long, so the list keeps the query's row
        // order and is empty when no model passes the filter.
        DynamicObjectCollection ids = QueryServiceHelper.query("fpm_bodysysmanage", "id", getAuthQFilter().toArray());

        return ids.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取权限过滤的全部方案
     * @return 方案Dos
     */
    public static DynamicObject[] getAuthModelData() {
        // The keys are fetched without an order by; sorting happens after the full objects are
        // loaded below.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_bodysysmanage",getAuthQFilter().toArray(),null,-1);

        // An empty array rather than null comes back when nothing matches, so callers can iterate
        // directly.
        if (EmptyUtil.isEmpty(idList)) {
            return new DynamicObject[0];
        }

        DynamicObject[] bodySystems = TmcDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        // Loaded objects are sorted by number in memory, e.g. numbers "B02" and "A01" come back as
        // A01 then B02.
        return Arrays.stream(bodySystems).sorted(Comparator.comparing(item -> item.getString("number"))).toArray(DynamicObject[]::new);
    }

    /**
     * Returns the matching model with the lowest number, or null when the user can see no enabled
     * model; ordering by number with a limit of 1 picks that key before the single full load.
     */
    public static DynamicObject getAuthDefaultModelData() {
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_bodysysmanage",getAuthQFilter().toArray(),"number",1);

        if (EmptyUtil.isEmpty(idList)) {
            return null;
        }

        return TmcDataServiceHelper.loadSingle(idList.get(0), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));

    }

    /**
     * 获取权限过滤的全部方案
     * @param selectProps 查询字段
     * @return 依照编码排序后方案Dos
     */
    public static DynamicObject[] getAuthModelData(String selectProps) {
        // The query already orders by number; the stream sort below keeps number order in the
        // returned array whatever order the load yields.
        DynamicObject[] bodySystems = TmcDataServiceHelper.load("fpm_bodysysmanage", selectProps, getAuthQFilter().toArray(), "number");

        return Arrays.stream(bodySystems).sorted(Comparator.comparing(item -> item.getString("number"))).toArray(DynamicObject[]::new);
    }

    /**
     * 获取方案权限过滤
     * @return 方案权限过滤条件
     */
    public static QFilter getAuthQFilter() {
        // enable is compared with the string "1", so only enabled models pass, and the user-level
        // rules from getAllAuthQFilter must hold as well.
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        return enableQFilter.and(getAllAuthQFilter());
    }

    /**
     * Widens the enabled-and-authorised filter with an OR on models reached through the user's org
     * permissions for fpm/fpm_report, so a model visible by either route is matched.
     */
    public static QFilter getModelAuthQFilter(){
        QFilter authQFilter=getAuthQFilter();
        authQFilter.or(getModelQFilterByOrgAuth());
        return authQFilter;
    }

    /**
     * Same as the overload above, but the permission service is asked about the given app and
     * entity.
     */
    public static QFilter getModelAuthQFilter(String appId, String entityId){
        QFilter authQFilter=getAuthQFilter();
        authQFilter.or(getModelQFilterByOrgAuth(appId, entityId));
        return authQFilter;
    }

    public static QFilter getAllAuthQFilter() {

        // The check uses the current request's user, so the filter differs per caller.
        Long userId = RequestContext.get().getCurrUserId();

        boolean adminUser = PermissionServiceHelper.isSuperUser(userId);

        // The condition 1 = 1 is true for every row, so a super user keeps any enable condition
        // added by callers but skips the ownership conditions.
        if (adminUser) {
            // 超级管理员可以管理全部方案
            return new QFilter("1", QCP.equals, 1);
        }


        // 创建人管理
        QFilter creatorQFilter = new QFilter("creatormanage.id", QCP.equals, userId);

        // 用户管理
        QFilter userQFilter = new QFilter("usermanage.fbasedataid.id", QCP.equals, userId);

        // 用户组管理
        QFilter userGQFilter=new QFilter("usergroupmanage.fbasedataid.entryentity.userfield.id",QCP.in,new Object[]{userId});

        // Any one of the three conditions is enough; e.g. a user who is not the creator but
        // belongs to one of the model's user groups still matches.
        return creatorQFilter.or(userQFilter).or(userGQFilter);
    }

    /**
     * 根据组织授权查询授权的年子体系
     */
    public static DynamicObject[] getOrgAuthModelData(){
        // Org permissions are looked up for app fpm and entity fpm_report with a fixed permission
        // item; here members of any dimension type whose sourceid is in the list count.
        List<Long> orgIds = getAuthorizedOrg(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", QCP.in, orgIds);
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});

        // distinct collapses members that share a model, so each model id is loaded once.
        List<Object> bodySystemIdList=orgMemberColl.stream().map(item->item.getLong("bodysystem")).distinct().collect(Collectors.toList());
        return TmcDataServiceHelper.load(bodySystemIdList.toArray(),MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
    }
    /**
     * Defaults to app fpm and entity fpm_report.
     */
    public static QFilter getModelQFilterByOrgAuth(){
        return ModelHelper.getModelQFilterByOrgAuth("fpm" ,"fpm_report");
    }
    /**
     * 根据组织授权查询授权的年子体系
     */
    public static QFilter getModelQFilterByOrgAuth(String appId, String entityId){
        List<Long> orgIds = getAuthorizedOrg(RequestContext.get().getCurrUserId(), appId, entityId, "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", QCP.in, orgIds);
        // Only members of the Org dimension are considered when matching org ids.
        qFilter.and("dimtype",QCP.equals,"Org");
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> bodySystemIdList=orgMemberColl.stream().map(item->item.getLong("bodysystem")).distinct().collect(Collectors.toList());
        // Turns the matched members into a filter on model ids, each model id appearing once.
        return new QFilter("id",QCP.in,bodySystemIdList);
    }


    /**
     * 获取权限过滤的全部方案
     * @return 方案Dos
     */
    public static DynamicObject[] getAuthModelDataByOrgAuth(String appId, String entityId) {
        // Builds enable = "1" AND (user-level auth OR org-route models), unlike
        // getModelAuthQFilter, where the org route sits outside the enable check.
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter allAuthQFilter=getAllAuthQFilter();
        allAuthQFilter.or(getModelQFilterByOrgAuth(appId, entityId));
        enableQFilter.and(allAuthQFilter);
        // Only ids are fetched first; an empty result is returned as is, skipping the full load.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", new QFilter[]{enableQFilter});
        if (ids.length==0){
            return ids;
        }
        List<Long> idList = Stream.of(ids).map(e -> e.getLong("id")).collect(Collectors.toList());
        // The full objects are loaded by id in a second step.
        return TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));

    }

    /**
     * 根据组织授权过滤查询组织数据
     */
    public  static QFilter getOrgAuthQFilter(){
        // isNotNull on enable drops rows with no enable value but does not require the value to be
        // "1".
        QFilter authQFilter = QFilter.isNotNull("enable");
        List<Object> tAuthOrgIdS = getAuthOrgAndViewTypeIdS();
        // With no ids the "in" filter matches nothing, so an empty authorised set lets no member
        // through.
        if (tAuthOrgIdS != null) {
            authQFilter.and(new QFilter("id", QCP.in, tAuthOrgIdS));
        }
        return authQFilter;
    }
    /**
     * 根据组织授权过滤查询组织数据
     */
    public  static QFilter getOrgAuthQFilter(String appId, String entityId){
        // Same as the overload above, with the app and entity passed through to the permission
        // lookup.
        QFilter authQFilter = QFilter.isNotNull("enable");
        List<Object> tAuthOrgIdS = getAuthOrgAndViewTypeIdS(appId , entityId);
        if (tAuthOrgIdS != null) {
            authQFilter.and(new QFilter("id", QCP.in, tAuthOrgIdS));
        }
        return authQFilter;
    }
    /**
     * 获取组织授权id，包含业务共享组织
     */
    public static List<Object> getAuthOrgAndViewTypeIdS() {
        // Defaults to app fpm.
        return getAuthOrgAndViewTypeIdS("fpm");
    }
    /**
     * 获取组织授权id，包含业务共享组织
     */
    public static List<Object> getAuthOrgAndViewTypeIdS(String appId) {
        // Defaults to entity fpm_report.
        return getAuthOrgAndViewTypeIdS(appId,"fpm_report");
    }
    /**
     * 获取组织授权id，包含业务共享组织
     */
    public static List<Object> getAuthOrgAndViewTypeIdS(String appId, String entityId) {
        // Models the user manages directly, and that are enabled, supply the second source of org
        // members below.
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter allAuthQFilter=getAllAuthQFilter();
        enableQFilter.and(allAuthQFilter);
        //决策分析年子体系管理授权
        DynamicObject[] systemDOS = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", new QFilter[]{enableQFilter});

        //查询授权的组织数据
        List<Long> orgIds = getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, entityId, "47150e89000000ac");
        // The org ids here include the business-org view when existsBizBodySystem is true; see
        // getAuthorizedOrgAndViewType.
        QFilter qFilter = new QFilter("sourceid", QCP.in, orgIds);
        QFilter mustOrgFilter = new QFilter("dimtype", QCP.equals, "Org");
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{qFilter,mustOrgFilter});
        // Collected into a set so the union below keeps each member id once; e.g. members {10, 11}
        // from orgs and {11, 12} from models give {10, 11, 12}.
        Set<Object> queryByOrgSet = orgMemberColl.stream().map(item->item.getLong("id")).collect(Collectors.toSet());

        //查询授权的年子体系下的组织成员
        if (systemDOS.length!=0){
            // This step is skipped when the user manages no model, so then only members from org
            // permissions remain.
            Object[] systemIds = Stream.of(systemDOS).map(e -> e.getLong("id")).toArray();

            QFilter sysFilter = new QFilter("bodysystem", QCP.in, systemIds);
            DynamicObjectCollection orgMemberCollBySys = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{sysFilter,mustOrgFilter});
            Set<Object> queryBySysSet = orgMemberCollBySys.stream().map(item->item.getLong("id")).collect(Collectors.toSet());
            queryByOrgSet.addAll(queryBySysSet);
        }
        // The set is copied into a new list, so the order is not defined, and the result is a
        // list, never null.
        return new ArrayList<>(queryByOrgSet);
    }

    /**
     * Defaults to app fpm.
     */
    public static List<Object> listReportOrgIdByAuthOrg() {
        return listReportOrgIdByAuthOrg("fpm");
    }
    /**
     * 根据授权的组织,返回成员id
     * 授权的组织,下的所有核算组织
     * @param appId 应用编码
     */
    public static List<Object> listReportOrgIdByAuthOrg(String appId) {
        return listReportOrgIdByAuthOrg(appId,"fpm_report");
    }
    /**
     * 根据授权的组织,返回成员id
     * 授权的组织,下的所有核算组织
     * @param appId 应用编码
     * @param entityId 实体编码
     */
    public static List<Object> listReportOrgIdByAuthOrg(String appId,String entityId) {

        // Unlike getAuthOrgAndViewTypeIdS, only the org-permission route counts here; models the
        // user manages add nothing.
        List<Long> orgIds = getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, entityId, "47150e89000000ac");
        QFilter qFilter = new QFilter("sourceid", QCP.in, orgIds);
        qFilter.and("dimtype",QCP.equals,"Org");
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{qFilter});
        // Ids are listed as returned, without removing duplicates.
        return orgMemberColl.stream().map(item->item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 编报类型的状态校验
     */
    public static Pair<Boolean,String> reReportTypeEnableValidator(List<DynamicObject> dataList){
        // Rows are checked in order and the first with a disabled report type ends the loop, so
        // only that type is named; an empty list passes.
        for(DynamicObject dy:dataList){
            if(!dy.getBoolean("rerporttype.enable")){
                Object name = dy.get("rerporttype.name");
                // The message is localised, and the report type name fills %1$s.
                return Pair.of(false, String.format(ResManager.loadKDString("编报类型'%1$s'基础资料已被禁用。", "ModelHelper_0", "tmc-fpm-common"), name));
            }
        }
        // Success carries a null message.
        return Pair.of(true, null);
    }
    /**
     * 编报类型禁用的校验
     */
    public static Pair<Boolean,String> reReportTypeDisableValidator(Object bodysystem, List<DynamicObject> dataList){
        // The time is taken once, so every row is checked against the same instant.
        Date nowDate = new Date();
        for(DynamicObject selected:dataList){
            DynamicObject rerporttype = selected.getDynamicObject("rerporttype");
            // Rows without a report type have no report to check and are skipped.
            if(rerporttype == null){
                continue;
            }
            // A row already marked disabled is skipped, and later rows in the list are still
            // checked.
            if ("disable".equals(selected.getString("rereporttypestatus"))) {
                continue;
            }
            // A report of this model whose declare window covers now and whose period uses this
            // report type blocks disabling; the bounds are inclusive, e.g. start day 1, deadline
            // day 10 and now day 5 match, and so does now day 10.
            QFilter tQFilter = new QFilter("bodysys", QCP.equals,bodysystem);
            tQFilter.and("declarestartdate","<=",nowDate);
            tQFilter.and("declaredeadline",">=",nowDate);
            tQFilter.and("reportperiod.reporttype",QCP.equals,rerporttype.getPkValue());
            // Only the reportperiod field is loaded; its name feeds the message.
            DynamicObject reportperiod = TmcDataServiceHelper.loadSingle("fpm_report", "reportperiod", new QFilter[]{tQFilter});

            if (reportperiod!=null){
                // The first blocking row ends the check, naming the report type and the period.
                return Pair.of(false, String.format(ResManager.loadKDString("%1$s（%2$s）已开启申报，暂不可进行禁用处理，请确认后再操作",
                        "ModelHelper_1","tmc-fpm-common"),
                        rerporttype.getString("name"),
                        reportperiod.getString("reportperiod.name")));

            }
        }
        return Pair.of(true,null);
    }

    /**
     * 编报类型启用的校验
     */
    public static Boolean reReportTypeOpenValidator(List<DynamicObject> dataList) {

        // Returns true for every input, including null and empty lists; the filtered list does not
        // change the result.
        if (dataList != null && dataList.size() != 0) {
            List<DynamicObject> enableList = dataList.stream().filter(i -> "enable".equals(i.get("rereporttypestatus"))).collect(Collectors.toList());
            if (enableList.size() > 0) {
            }
            return true;
        }

        return true;
    }

    /**
     * 编报类型停用的校验
     */
    public static Boolean reReportTypeCloseValidator(List<DynamicObject> dataList) {
        // Returns true for every input as well.
        if (dataList != null && dataList.size() != 0) {
            List<DynamicObject> enableList = dataList.stream().filter(i -> "enable".equals(i.get("rereporttypestatus"))).collect(Collectors.toList());
            if (enableList.size() > 0) {
            }
            return true;
        }

        return true;
    }

    /**
     * 根据 用户id 给予的 权限 查询该用户 在哪些核算组织及辅助组织上 用户给予的权限
     * @param userID 用户id，使用此方法 一般都是查询当前用户拥有那些组织权限
     * @param appId 应用编码
     * @param entityID 实体标识
     * @param permissionItem 权限标识
     * */
    public static List<Long> getAuthorizedOrg(Long userID, String appId, String entityID, String permissionItem) {
        // 查询用户拥有的有权限的 核算组织及 辅助核算组织
        List<Long> orgIdList = getCacheUserPermission(userID, null, appId, entityID, permissionItem);
        // 查组织的条件
        QFilter filter = new QFilter("enable", "=", "1");
        // 组装查询条件参数
        if (orgIdList != null) {
            // A null list from getCacheUserPermission means all orgs, so only the enable filter
            // remains and every enabled org id is returned.
            filter = filter.and(new QFilter("id", "in", orgIdList));
        }
        // Permitted ids are queried again against bos_org, so disabled orgs drop out.
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id", filter.toArray());

        return TmcOrgDataHelper.getIdList(orgColl);
    }

    /**
     * 根据 用户id 给予的 权限 查询该用户 在核算组织及业务组织视图上 用户给予的权限
     * @param userID 用户id，使用此方法 一般都是查询当前用户拥有那些组织权限
     * @param appId 应用编码
     * @param entityID 实体标识
     * @param permissionItem 权限标识
     * */
    public static List<Long> getAuthorizedOrgAndViewType(Long userID, String appId, String entityID, String permissionItem) {
        // 查询用户拥有的有权限的 核算组织
        List<Long> orgIdList = getCacheUserPermission(userID, null, appId, entityID, permissionItem);

        // 如果维度中维护了业务组织
        if (existsBizBodySystem()) {
            // 查询业务组织视图下有权限的组织
            List<Long> orgIdListByViewType = getCacheUserPermission(userID, "01", appId, entityID, permissionItem);
            // A null list means access to all orgs, so when either list is null the result stays
            // unrestricted; otherwise the business-view list is merged in.
            if (orgIdList != null && orgIdListByViewType != null) {
                orgIdList.addAll(orgIdListByViewType);
            } else {
                orgIdList = null;
            }
        }

        // 查组织的条件
        QFilter filter = new QFilter("enable", "=", "1");
        // 组装查询条件参数
        if (orgIdList != null) {
            filter = filter.and(new QFilter("id", "in", orgIdList));
        }
        // E.g. accounting-view ids [1, 2] plus business-view [3] are reduced to the enabled ones
        // among 1, 2 and 3.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_org", "id", filter.toArray());

        return TmcOrgDataHelper.getIdList(query);
    }

    /**
     * 根据用户 查询权限过的组织
     * @param userId 用户id
     * @param orgViewType 组织视图
     * @param appId 应用编码
     * @param entityId 实体标识
     * @param permItem 权限标识
     * @return 有权限的组织id，拥有全部组织权限时为null
     */
    private static List<Long> getCacheUserPermission(Long userId, String orgViewType, String appId, String entityId, String permItem) {
        // Logs the arguments at info level on every call.
        logger.info("执行组织帮助类getCacheUserPermission，userId=" + userId + ",orgViewType=" + orgViewType + ",appId=" + appId + ",entityId=" + entityId + ",permItem=" + permItem);
        List<Long> orgIdsList = new ArrayList<Long>();
        // 判断 appid 是否为空
        if (EmptyUtil.isNoEmpty(appId)) {
            // The caller passes the app code; the permission service receives the app's id taken
            // from the metadata cache.
            appId = AppMetadataCache.getAppInfo(appId).getId();
        }

        HasPermOrgResult result = null;
        // A null view type asks for the default org view; otherwise the given view, such as "01"
        // from getAuthorizedOrgAndViewType, is queried.
        if (orgViewType == null) {
            // 根据用户查询拥有权限的核算组织及 辅助核算组织
            result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
        } else {
            result = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), orgViewType, appId, entityId, permItem);
        }

        // Callers such as getAuthorizedOrg rely on this null to leave out the id filter entirely.
        if (result.hasAllOrgPerm()) {
            return null;
        }
        orgIdsList = result.getHasPermOrgs();

        logger.info(SerializationUtils.toJsonString(orgIdsList));

        return orgIdsList;
    }

    /**
     * 维度中是否维护了业务组织
     */
    public static boolean existsBizBodySystem(){
        // 默认主业务组织编号
        String fnumber = "01";
        // 查询默认主业务组织
        QFilter tQFilter = new QFilter("fnumber", QCP.equals, fnumber);
        DynamicObject bos_org_biz = QueryServiceHelper.queryOne("bos_org_biz", "id", new QFilter[] { tQFilter });
        // A missing record or an id of 0 both count as no business org, so the dimension check is
        // not reached.
        if (bos_org_biz == null || bos_org_biz.getLong("id") == 0) {
            return false;
        }

        // True only when a dimension with basedata Org links to that business org through
        // basedatabiz.
        tQFilter = new QFilter("basedata", QCP.equals, "Org");
        // 根据 主业务组织id 查询维度 是否维护了 业务系统组织
        tQFilter.and("basedatabiz", QCP.equals, bos_org_biz.getLong("id"));
        return QueryServiceHelper.exists("fpm_dimension", new QFilter[] { tQFilter });
    }
}

package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's permission service. It answers from the stored permission
 * data of the host entities:
 * perm_superuser (userid): users holding every permission;
 * perm_userperm (userid, orgid, appid, entitynum, permitem, viewtype): a user's permission item
 * on an entity of an app in an organization of an org view. A blank appid, entitynum or permitem
 * matches any; an orgid of 0 grants all organizations. A blank viewtype is the default
 * (accounting) view.
 */
public class PermissionServiceHelper {

    public static final String SUPER_USER_ENTITY = "perm_superuser";
    public static final String USER_PERM_ENTITY = "perm_userperm";

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        return QueryServiceHelper.exists(SUPER_USER_ENTITY, new QFilter[]{new QFilter("userid", "=", userId)});
    }

    /** Organizations of the default view on which the user holds the permission item. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId == null ? 0L : userId.longValue(), "", appId, entityNum, permItemId);
    }

    /** Organizations of the given org view on which the user holds the permission item. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, null);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_PERM_ENTITY,
                "orgid, appid, entitynum, permitem, viewtype",
                new QFilter[]{new QFilter("userid", "=", userId)});
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            if (!matches(row.getString("appid"), appId) || !matches(row.getString("entitynum"), entityNum)
                    || !matches(row.getString("permitem"), permItemId)) {
                continue;
            }
            if (!blankToEmpty(row.getString("viewtype")).equals(blankToEmpty(viewType))) {
                continue;
            }
            long orgId = row.getLong("orgid");
            if (orgId == 0L) {
                return new HasPermOrgResult(true, null);
            }
            orgIds.add(orgId);
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgIds));
    }

    private static boolean matches(String stored, String asked) {
        return stored == null || stored.trim().isEmpty() || stored.equals(asked);
    }

    private static String blankToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}

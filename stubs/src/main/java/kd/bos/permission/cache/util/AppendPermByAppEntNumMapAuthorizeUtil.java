package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform's "append permissions by app / entity mapping" upgrade. For
 * each mapping {appId, entityNumber, permItemId}, every user holding that permission item on
 * that entity under any app (rows of perm_userperm, see PermissionServiceHelper) also gets it
 * under the mapped app, in the same organizations and org views. Rows already present are not
 * added twice. Progress and errors are appended to the given text.
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {

    private AppendPermByAppEntNumMapAuthorizeUtil() {
    }

    public static PermResult upgrade(List<Object[]> appIdEntNumPermItemList, StringBuilder processInfo) {
        int added = 0;
        try {
            for (Object[] mapping : appIdEntNumPermItemList) {
                String appId = String.valueOf(mapping[0]);
                String entityNum = String.valueOf(mapping[1]);
                String permItem = String.valueOf(mapping[2]);
                DynamicObjectCollection rows = QueryServiceHelper.query("perm_userperm",
                        "userid, orgid, appid, viewtype",
                        new QFilter[]{new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItem)});
                Set<String> present = new HashSet<>();
                for (DynamicObject row : rows) {
                    if (appId.equals(row.getString("appid"))) {
                        present.add(row.getLong("userid") + "|" + row.getLong("orgid") + "|" + nz(row.getString("viewtype")));
                    }
                }
                List<Object[]> toAdd = new ArrayList<>();
                for (DynamicObject row : rows) {
                    String key = row.getLong("userid") + "|" + row.getLong("orgid") + "|" + nz(row.getString("viewtype"));
                    if (present.add(key)) {
                        toAdd.add(new Object[]{row.getLong("userid"), row.getLong("orgid"), nz(row.getString("viewtype"))});
                    }
                }
                List<DynamicObject> news = new ArrayList<>(toAdd.size());
                for (Object[] values : toAdd) {
                    DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                    perm.set("userid", values[0]);
                    perm.set("orgid", values[1]);
                    perm.set("appid", appId);
                    perm.set("entitynum", entityNum);
                    perm.set("permitem", permItem);
                    perm.set("viewtype", values[2]);
                    news.add(perm);
                }
                if (!news.isEmpty()) {
                    SaveServiceHelper.save(news.toArray(new DynamicObject[0]));
                }
                added += news.size();
                processInfo.append(appId).append('/').append(entityNum).append('/').append(permItem)
                        .append(": ").append(news.size()).append(" added; ");
            }
            return new PermResult(true, added + " added");
        } catch (RuntimeException e) {
            processInfo.append(e.getMessage());
            return new PermResult(false, e.getMessage());
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }
}

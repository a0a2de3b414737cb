package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the treasury base library's organization helper: the ids of queried org rows.
 */
public class TmcOrgDataHelper {

    private TmcOrgDataHelper() {
    }

    /** The "id" of each row, in order. */
    public static List<Long> getIdList(DynamicObjectCollection orgs) {
        List<Long> ids = new ArrayList<>(orgs == null ? 0 : orgs.size());
        if (orgs != null) {
            for (DynamicObject org : orgs) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }
}

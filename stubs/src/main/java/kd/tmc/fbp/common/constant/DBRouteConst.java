package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * Stand-in for the treasury base library's database routes.
 */
public final class DBRouteConst {

    /** The treasury route (all of the stand-in's data lives in one database). */
    public static final DBRoute TMC = DBRoute.of("tmc");

    private DBRouteConst() {
    }
}

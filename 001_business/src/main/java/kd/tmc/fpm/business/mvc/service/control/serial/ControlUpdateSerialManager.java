/*
 * Runs the same counter logic as the other serial manager, but on a separate row of
 * t_fpm_control_serial, so its sequence advances on its own. The shared instance adds one inside a
 * transaction and throws when no row changed. incrementAndGet reads the value inside that
 * transaction, so the result includes its own increment.
 */
package kd.tmc.fpm.business.mvc.service.control.serial;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * @Description 控制链路序列管理器
 */
public class ControlUpdateSerialManager {

    /**
     * Differs from the other manager's key, so both counters can live in the same table without
     * touching each other.
     */
    private static final Long id = 1815130331272304641L;

    private static final String INCREMENT_SQL = String.format("update t_fpm_control_serial set fserial=fserial+1 where fid = %s", id);

    private static final String GET_SQL = String.format("select fserial from t_fpm_control_serial where fid = %s", id);

    private static final ControlUpdateSerialManager controlUpdateSerialManager = new ControlUpdateSerialManager();

    public static ControlUpdateSerialManager getControlUpdateSerialManager() {
        return controlUpdateSerialManager;
    }

    public void increment() {
        CommonUtils.inTransaction(() -> {
            int update = DB.update(DBRouteConst.TMC, INCREMENT_SQL);
            if (update <= 0) {
                throw new KDBizException("serial increment failed,id:" + id);
            }
            return null;
        });
    }

    public Long incrementAndGet() {
        return CommonUtils.inTransaction(() -> {
            int update = DB.update(DBRouteConst.TMC, INCREMENT_SQL);
            if (update <= 0) {
                throw new KDBizException("serial increment failed,id:" + id);
            }
            // Reading in the same transaction as the update lets the query see the row this call
            // just changed.
            return DB.query(DBRouteConst.TMC, GET_SQL, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
                throw new KDBizException("no record，id:" + id);
            });
        });
    }
}

/*
 * Keeps a counter in one row of t_fpm_control_serial, picked by a fixed id, behind a single shared
 * instance. Both methods add one to the counter inside a transaction and throw when no row
 * changed. incrementAndGet then reads the value back in that same transaction, so the number it
 * returns already includes its own increment.
 */
package kd.tmc.fpm.business.mvc.service.control.serial;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * @Description 控制链路序列管理器
 */
public class ControlSerialManager {

    /**
     * Key of the counter row; both SQL strings embed it once, when the class loads.
     */
    private static final Long id = 1815130331272304640L;

    private static final String INCREMENT_SQL = String.format("update t_fpm_control_serial set fserial=fserial+1 where fid = %s", id);

    private static final String GET_SQL = String.format("select fserial from t_fpm_control_serial where fid = %s", id);

    private static final ControlSerialManager controlSerialManager = new ControlSerialManager();

    public static ControlSerialManager getControlSerialManager() {
        return controlSerialManager;
    }

    public void increment() {
        CommonUtils.inTransaction(() -> {
            int update = DB.update(DBRouteConst.TMC, INCREMENT_SQL);
            // An update count of zero means no row has this id, so nothing was counted.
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
                throw new KDBizException("serial increment failed，id: " + id);
            }
            return DB.query(DBRouteConst.TMC, GET_SQL, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
                throw new KDBizException("no record,id: " + id);
            });
        });
    }
}

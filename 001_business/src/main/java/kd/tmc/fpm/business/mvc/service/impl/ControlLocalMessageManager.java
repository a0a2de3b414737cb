/*
 * Keeps control record ids in a per-route database table: ids are inserted with their bill type,
 * checked for presence and deleted. Each route key gets its own table, named t_fpm_ctr_record_
 * plus the key, which is created on first use together with a primary key on FID. Every public
 * operation first calls initTable, which creates the table at most once per route for the
 * singleton and caches that fact in initMap. The SQL text is built from string templates holding
 * the table name and, for IN lists, the ids joined by commas.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

/**
 * 管控消息本地事务
 */
@SuppressWarnings("all")
public class ControlLocalMessageManager {

    /**
     * Created lazily by the synchronized getInstance, so all callers share one initMap.
     */
    private static ControlLocalMessageManager instance;

    /**
     * Maps a route key to its initialized flag; an entry is written only after the table check or
     * creation succeeded.
     */
    private final Map<String, Boolean> initMap = new HashMap<>();

    private final static String TABLE_NAME = "t_fpm_ctr_record_";

    /**
     * The first %s is the name checked in KSQL_USERTABLES and the second is the table created;
     * both receive the same table name.
     */
    private final static String CREATE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')" +
            "CREATE TABLE %s (" +
            "FID BIGINT DEFAULT 0 NOT NULL," +
            "FENTITYTYPE VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FCREATE_TIME DATETIME" +
            ");";


    /**
     * P_ALTERPK receives the upper-cased name for the key, then the table name and FID; for route
     * tmc the key is PK_T_FPM_CTR_RECORD_TMC.
     */
    private final static String PK_INDEX_SQL = "EXEC P_ALTERPK 'PK_%s', '%s', 'FID', '1'";

    private final static String INSERT_SQL = "insert into %s(FID, FENTITYTYPE) values(?, ?)";

    private final static String DELETE_SQL = "delete from %s where FID in (%s)";

    private final static String QUERY_SQL = "select fid from %s where FID in (%s)";


    private ControlLocalMessageManager() {
    }

    public static synchronized ControlLocalMessageManager getInstance() {
        if (instance == null) {
            instance = new ControlLocalMessageManager();
        }
        return instance;
    }

    public void initTable(String routeKey) {
        // A null route key throws KDBizException, so even calls with empty id lists fail without a
        // route key.
        if (routeKey != null && !isInit(routeKey)) {
            doInitTable(routeKey);
        } else if (routeKey == null) {
            throw new KDBizException("Control local message Table init failed, route key is null.");
        }
    }

    public void insertLocalTXRecord(String routeKey, String billType, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }
        // Each id becomes one batch row of (id, billType); FCREATE_TIME is not set here.
        List<Object[]> paramList = ctrRecordList.stream().map(o -> {
            return new Object[]{o, billType};
        }).collect(Collectors.toList());
        int[] result = DB.executeBatch(DBRoute.of(routeKey), getInsertSql(routeKey), paramList);
        // The batch must return one result per id; if the count differs from the list size, as
        // when three ids return two results, a KDBizException is thrown.
        if (result.length < 1) {
            throw new KDBizException("Local message record insert error");
        }
        final long count = Arrays.stream(result).count();
        if (count != ctrRecordList.size()) {
            throw new KDBizException("Local message record insert error");
        }
    }

    /**
     * Returns a map from every requested id to whether it is in the table: ids 1, 2, 3 with only 2
     * stored give {1=false, 2=true, 3=false}. Duplicate ids collapse into one key.
     */
    public Map<Long, Boolean> exists(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return Collections.emptyMap();
        }
        Set<Long> dbIdList = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(ControlLocalMessageManager.class.getName(), DBRoute.of(routeKey), getQuerySql(routeKey, ctrRecordList))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dbIdList.add(row.getLong(0));
            }
        }
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        for (Long recordId : ctrRecordList) {
            resultMap.put(recordId, dbIdList.contains(recordId));
        }
        return resultMap;
    }

    public void deleteLocalTxRecord(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }
        DB.execute(DBRoute.of(routeKey), getDeleteSql(routeKey, ctrRecordList), new Object[0]);
    }

    private synchronized void doInitTable(String routeKey) {
        // Checked again inside the synchronized method, so two threads that both passed isInit
        // create the table only once.
        if (!isInit(routeKey)) {
            // Table creation runs in its own new transaction, so it neither joins nor depends on
            // the caller's transaction.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    boolean exists = DB.exitsTable(DBRoute.of(routeKey), getTableName(routeKey));
                    if (!exists) {
                        DB.execute(DBRoute.of(routeKey), getCreateSql(routeKey));
                        DB.execute(DBRoute.of(routeKey), getPkIndexSql(routeKey));
                    }

                    initMap.put(routeKey, Boolean.TRUE);
                } catch (Exception e) {
                    // On failure the creation is rolled back, the exception is rethrown and no
                    // initMap entry is written, so the next call tries again.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }


    private String getCreateSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(CREATE_SQL, tableName, tableName);
    }

    private String getPkIndexSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(PK_INDEX_SQL, tableName.toUpperCase(), tableName);
    }

    private String getInsertSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(INSERT_SQL, tableName);
    }

    private String getDeleteSql(String routeKey, List<Long> ctrRecordList) {
        return String.format(DELETE_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    private String getQuerySql(String routeKey, List<Long> ctrRecordList) {
        return String.format(QUERY_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    private String getInIdParameter(List<Long> ctrRecordList) {
        // Ids are written straight into the SQL text; [1, 2, 3] becomes "1,2,3".
        return ctrRecordList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private String getTableName(String routeKey) {
        // Route key tmc gives t_fpm_ctr_record_tmc.
        return TABLE_NAME + routeKey;
    }

    private boolean isInit(String routeKey) {
        return initMap.getOrDefault(routeKey, false);
    }

    /**
     * Prints the generated create, primary key, query and delete SQL for route tmc with ids 1, 2,
     * 3.
     */
    public static void main(String[] args) {
        ControlLocalMessageManager mgr = ControlLocalMessageManager.getInstance();
        System.out.println("CREATE:" + mgr.getCreateSql("tmc"));
        System.out.println("PK_INDEX:" + mgr.getPkIndexSql("tmc"));
        System.out.println("QUERY:" + mgr.getQuerySql("tmc", Arrays.asList(1L, 2L, 3L)));
        System.out.println("DELETE:" + mgr.getDeleteSql("tmc", Arrays.asList(1L, 2L, 3L)));
    }
}

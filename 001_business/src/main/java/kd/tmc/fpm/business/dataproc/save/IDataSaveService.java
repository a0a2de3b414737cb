/*
 * Declares the persistence operations used by the save layer: saving entry data and entities,
 * updating entities with a callback that takes a set of strings, and running parameterised SQL
 * updates. In the SQL updates a DataParamFillBack turns each item into the values for the
 * statement's placeholders. SQL comes either as a SqlInfo, whose route defaults to TMC, or as a
 * Constants entry that pairs a fixed update statement with an optional route. updateBySql wraps a
 * plain string as a SqlInfo and delegates to updateBySqlInfo. Several variants take an explicit
 * DBRoute or run in a transaction, and batchExecuteSize sets how many statements each batch
 * submits.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.db.DBRoute;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

/**
 * 数据操作转发器
 */
public interface IDataSaveService {


    /**
     * SqlInfo has a single abstract method, so a lambda such as () -> sql is enough to build one;
     * only an implementing class can also override the route.
     */
    interface SqlInfo {
        String getSql();
        /**
         * Overriding this default is the only way for a SqlInfo to target a route other than TMC.
         */
        default DBRoute getDbRoute(){
            return DBRouteConst.TMC;
        }
    }


    <T, P> FpmOperateResult<Void> saveEntryData(List<T> entryDataList , P param);

    <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> entryDataList , P param);

    <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute , List<T> entryDataList , P param , boolean beUpdate);

    <T> FpmOperateResult<Void> saveEntity(T data);
    <T> FpmOperateResult<Void> saveEntityList(List<T> entityList);
    <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute , List<T> entityList);

    <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> entryDataList , P param);

    <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute , List<T> entryDataList , P param);

    <T> FpmOperateResult<UpdateResult> updateEntity(T data , Consumer<Set<String>> consumer);
    <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> entityList , Consumer<Set<String>> consumer);
    <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute , List<T> entityList , Consumer<Set<String>> consumer);

    /**
     * 默认参数填补策略为对应源数据主键
     *
     * @param entityList 传入数据
     * @return 执行结果，包含插入更新的数据
     */
    <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> entityList, DataParamFillBack<T, List<Object>> fillBack);

    /**
     * 根据传入数据更新到数据库
     * <p>
     * 默认参数填补策略为对应源数据主键
     *</p>
     *
     * @param updateSql  更新语句
     * @param entityList 传入数据
     * @param fillBack   参数填补方法
     * @return 执行结果，包含插入更新的数据
     */
    <T> FpmOperateResult<UpdateResult> update(Constants updateSql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack);

    /**
     * 更新并验证结果
     *
     * @param sql sql语句
     * @param entityList 数据
     * @param fillBack 回调
     * @param <T> 实体
     */
    <T> void updateAndCheckResult(Constants sql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack);

    /**
     * 更新并验证结果
     *
     * @param sql sql语句
     * @param entityList 数据
     * @param fillBack 回调
     * @param <T> 实体
     */
    <T> void updateAndCheckResult(SqlInfo sql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack);

    /**
     * 根据传入数据更新到数据库
     * <p>
     * 默认参数填补策略为对应源数据主键
     *</p>
     *
     * @param updateSql  更新语句
     * @param data 传入数据
     * @param fillBack   参数填补方法
     * @return 执行结果，包含插入更新的数据
     */
    <T> FpmOperateResult<UpdateResult> updateSingle(Constants updateSql, T data, DataParamFillBack<T, List<Object>> fillBack);

    <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> entityList, DataParamFillBack<T, List<Object>> fillBack);

    /**
     * 根据传入数据更新到数据库(事务)，要么全部提交，要么全部回滚
     *
     * @see IDataSaveService#update(Constants, List, DataParamFillBack)
     */
    <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants updateSql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack);

    /**
     *  直接sql语句批量更新
     *
     *
     * @param updateSql sql语句
     * @param entityList 数据
     * @param fillBack 拼接 sql 语句参数
     * @param <T> 数据泛型
     */
    <T> UpdateResult updateBySqlInfo(SqlInfo updateSql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack);

    /**
     * The lambda can only supply the SQL text, so updates made through this method always use the
     * default TMC route from SqlInfo; pass a SqlInfo to updateBySqlInfo for another route.
     */
    default <T> UpdateResult updateBySql(String updateSql, List<T> entityList, DataParamFillBack<T, List<Object>> biConsumer) {
        return updateBySqlInfo(() -> updateSql, entityList, biConsumer);
    }

    /**
     * 设置批量操作分批提交的sql语句条数
     * @param batchSize 每批条数
     */
    void batchExecuteSize(int batchSize);

    /**
     * Each constant holds an update whose ? placeholders the fill-back must fill in order;
     * REPORT_BILL_STATUS_UPDATE, for example, needs three values: plan status, bill status, then
     * id. CONTROL_OCCUPY_HOLD_REPORT_DATA_UPDATE adds to fholdlockamt only when the third value
     * minus flockamt, frealamt, fholdlockamt, fholdrealamt and the fourth value stays at or above
     * zero. With a total of 1000, lock 300, real 200, holds 350 and an amount of 100,
     * 1000-300-200-350-100 is 50, so the row is updated; with an amount of 200 the result is -50
     * and the row is left unchanged.
     */
    enum Constants {

        /**
         * 更新任务状态
         */
        SUM_RECORD_STATUS_UPDATE("update t_fpm_reportplansum set fplanstatus=? where fid=?"),

        /**
         *更新填报状态
         */
        REPORT_STATUS_UPDATE("update t_fpm_report set fplanstatus=? where fid=?"),

        /**
         * 更新报告单状态和单据状态
         */
        REPORT_BILL_STATUS_UPDATE("update t_fpm_report set fplanstatus=?,fbillstatus=? where fid=?"),
        /**
         * 更新填报分录数据 report_plan_amt
         */
        SUM_REPORT_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?,fplanreferenceamt=? where fentryid=?"),

        /**
         * Same columns as SUM_REPORT_REPORT_DATA_UPDATE plus flockamt and frealamt, so the
         * fill-back must give seven values: the four plan amounts, the lock amount, the real
         * amount, then the entry id.
         */
        SUM_REPORT_REPORT_DATA_UPDATE_BY_SDK("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?,fplanreferenceamt=?,flockamt=?,frealamt=? where fentryid=?"),

        /**
         * 更新汇总关系的执行状态
         */
        SUM_REPORT_SUM_RECORD_STATUS_UPDATE("update t_fpm_report_sumrecord set fsumstatus=? where fid=? and fsumorgreportid=?"),

        /**
         * 按分录将计划数更新为原始计划数
         */
        LAST_STAGE_REPORT_DATA_PLAN_AMT_UPDATE("update t_fpm_reportdatamain set fplanamt=forgplanamt where fentryid=?"),

        /**
         * 更新填报数据的计划数和原始计划数
         */
        SUM_REPORT_APPROVAL_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fplanamt=? ,forgplanamt=? where fentryid=?"),

        /**
         * 更新填报数据的是否生效标识
         */
        REPORT_DATA_EFFECTIVE_UPDATE("update t_fpm_reportdatamain set feffectflag=? where fid=?"),

        /**
         * 更新汇总报告填报个数
         */
        SUM_RECORD_REPORT_COUNT_UPDATE("update t_fpm_reportplansum set fsubplannum=?,fsubsumplannum=?,freportedplannum=?,funreportedplannum=? where fid=?"),

        /**
         * 更新报告单据状态
         */
        SUM_REPORT_SUBMIT_STATUS_UPDATE("update t_fpm_report set fbillstatus=? where fid=?"),

        /**
         * 将计划数更新为原始计划数
         */
        REPORT_DATA_ORG_PLAN_AMT_UPDATE("update t_fpm_reportdatamain set fplanamt=forgplanamt where fid=?"),

        /**
         * 更新预算管控方案计划的状态和操作状态
         */
        CONTROL_PLAN_EXECUTE_RECORD_UPDATE("update t_fpm_executeplan set fdeleteflag=?,fexecuteoperatorstatus=?  where fid=? and fexecuteoperatorstatus=? and fdeleteflag=?"),

        /**
         * 预算管控相关的预算预执行关联记录更新
         */
        CONTROL_PLAN_EXECUTE_RECORD_E_UPDATE("update t_fpm_executeplan_e set frelaterecordid=?,foriginalrecordid=?  where fid=?"),

        /**
         * 管控预占更新（余额充足时）
         */
        CONTROL_OCCUPY_HOLD_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt+?  where fentryid=? and ? -flockamt-frealamt-fholdlockamt-fholdrealamt-? >= 0"),

        /**
         * 管控确认单关联预占
         */
        CONTROL_OCCUPY_RELATE_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt+?,fholdrealamt=fholdrealamt+? where fentryid=?"),
        /**
         * 管控预占回滚更新
         */
        CONTROL_ROLLBACK_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt-?,fholdrealamt=fholdrealamt-?  where fentryid=?"),

        /**
         * 管控确认单提交更新数据
         */
        CONTROL_OCCUPY_CONFIRM_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set flockamt=flockamt+?,frealamt=frealamt+?,fholdlockamt=fholdlockamt-?,fholdrealamt=fholdrealamt-?  where fentryid=?"),

        /**
         * 管控指标预占激活更新
         */
        CONTROL_ACT_HOLD_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdrealamt=fholdrealamt+?,fholdlockamt=fholdlockamt+?  where fentryid=? "),

        /**
         * 更新一致性校验日志修复状态 t_fpm_inspection_log
         */
        INSPECTION_LOG_REPAIR_RESULT_UPDATE("update t_fpm_inspection_log set frepairresult=? where fid=? "),

        /**
         * 更新一致性校验分录日志修复状态 t_fpm_inspect_log_cons
         */
        INSPECTION_CONSISTENCY_LOG_ENTRY_REPAIR_RESULT_UPDATE("update t_fpm_inspect_log_cons set frepairresult=?  where fid=? "),

        /**
         * 更新单据不存在校验日志修复状态 t_fpm_inspect_log_record
         */
        INSPECTION_BILL_NOT_EXIST_LOG_ENTRY_REPAIR_RESULT_UPDATE("update t_fpm_inspect_log_record set frepairresult=?  where fid=? and fexecrecordid=? ");

        /**
         * The SQL text is fixed when the constant is created, and nothing in the enum changes it
         * afterwards.
         */
        private String sql;

        /**
         * Every constant shown uses the single-argument constructor, so this stays null for them
         * and getDbRoute returns TMC.
         */
        private DBRoute dbRoute;

        /**
         * The route comes before the SQL here, the reverse of the order in the constant
         * declarations.
         */
        Constants(DBRoute dbRoute, String sql) {
            this.sql = sql;
            this.dbRoute = dbRoute;
        }

        /**
         * Leaves the route null, which getDbRoute treats as TMC.
         */
        Constants(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }

        public DBRoute getDbRoute() {
            // A missing route falls back to TMC, the same default that SqlInfo uses.
            if (Objects.isNull(dbRoute)) {
                return DBRouteConst.TMC;
            }
            return dbRoute;
        }
    }
}

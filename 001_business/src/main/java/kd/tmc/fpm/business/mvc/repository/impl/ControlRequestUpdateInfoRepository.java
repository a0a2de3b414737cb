/*
 * Reads and updates control-request update records, using the ORM entity fpm_controlupdateinfo for
 * filtered loads and the table t_fpm_controlupdateinfo for raw SQL. One method finds the lowest
 * request id still in status 'A'. When no such record exists, it returns the highest request id
 * plus one. Another method fetches records whose request id lies in a range, and another fetches
 * INIT records older than a cutoff date. Deletion is a status change to 'D', so the rows stay in
 * the table.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * @description: 控制请求
 */
public class ControlRequestUpdateInfoRepository extends BaseRepository<ControlRequestUpdateInfo> implements IControlRequestUpdateInfoRepository {

    private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    @Override
    public List<ControlRequestUpdateInfo> getControlRequestUpdateInfoLessThanRequestId(Long requestId,Long concurrentMaxRequestId){
        QFilter qFilter;
        // When both ids are equal, an exact match is used. Otherwise the filter is the inclusive
        // range [concurrentMaxRequestId, requestId]; for example, requestId 10 and
        // concurrentMaxRequestId 7 select request ids 7, 8, 9 and 10.
        if(Objects.equals(requestId,concurrentMaxRequestId)){
            qFilter = new QFilter("requestid","=",requestId);
        }else{
            qFilter = new QFilter("requestid","<=",requestId)
                    .and(new QFilter("requestid",">=",concurrentMaxRequestId));
        }
        logger.info("getControlRequestUpdateInfoLessThanRequestId参数： requestI:{},concurrentMaxRequestId:{}，组装后的查询条件：{}"
        ,requestId,concurrentMaxRequestId,qFilter);
        // Only the primary keys are loaded here. They are then handed, with the entity name and
        // target class, to the inherited load to build the domain objects.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_controlupdateinfo", "id", new QFilter[]{qFilter});
        return super.load(Arrays.stream(load).map(DataEntityBase::getPkValue)
                .map(Long.class::cast).collect(Collectors.toList()),"fpm_controlupdateinfo",ControlRequestUpdateInfo.class);
    }

    @Override
    public Long getCurrentInitMinRequestId() {
        // An aggregate min always yields one row, even when nothing matches. JDBC getLong reads a
        // SQL NULL as 0.
        Long minInitRequestId = DB.query(DBRouteConst.TMC, "select min(frequestid) from t_fpm_controlupdateinfo where fcontrolstatus='A'", rs -> {
            if(rs.next()){
                return rs.getLong(1);
            }
            return 0L;
        });
        logger.info("查询到最小初始状态requestId：{}",minInitRequestId);
        // A usable minimum is returned directly. The max query below runs only when this check
        // fails.
        if(EmptyUtil.isNoEmpty(minInitRequestId)){
            return minInitRequestId;
        }
        Long maxRequestId = DB.query(DBRouteConst.TMC, "select max(frequestid) from t_fpm_controlupdateinfo", rs -> {
            if(rs.next()){
                return rs.getLong(1);
            }
            return 0L;
        });
        logger.info("查询到当前最大请求id：{}",maxRequestId);
        // This gives the id just past the current highest: a max of 41 yields 42, and an empty
        // table (max read as 0) yields 1.
        ++maxRequestId;
        logger.info("当前没有初始化状态记录，返回最大请求id + 1:{}",maxRequestId);
        return maxRequestId;
    }

    @Override
    public void deleteById(List<Long> ids) {
        checkAndProcess(ids, () -> {
            // This is a soft delete that sets the status to 'D'. The lambda adds each id as the
            // single parameter bound to fid=?.
            dataSaveService.updateAndCheckResult(() -> "update t_fpm_controlupdateinfo set fcontrolstatus = 'D' where fid=?",
                    ids, (k, o) -> o.add(k));
            return null;
        });
    }

    /**
     * 查询初始化的前3天没有正常的请求
     */
    @Override
    public List<ControlRequestUpdateInfo> queryInitControlRequestUpdateInfoListBeforeThreeDays() {
        Date currentDate = DateUtils.getCurrentDate();
        // The cutoff comes from DateUtils applied to today with an offset of 2. Records created at
        // or before it that are still INIT are selected.
        Date lastDay = DateUtils.getLastDay(currentDate, 2);
        QFilter qFilter = new QFilter("createtime","<=", lastDay)
                .and("controlstatus","=",ControlRequestStatus.INIT.getNumber());
        // Only id and requestid are fetched, so the returned objects carry just these two fields.
        String selectFields = String.join(",", "id","requestid");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_controlupdateinfo",
                selectFields,
                new QFilter[]{qFilter});
        // No matching rows gives an immutable empty list rather than null.
        if(EmptyUtil.isEmpty(dynamicObjectCollection)){
            return Collections.emptyList();
        }
        return dynamicObjectCollection.stream()
                .map(dy->{
                    ControlRequestUpdateInfo controlRequestUpdateInfo = new ControlRequestUpdateInfo();
                    controlRequestUpdateInfo.setId(dy.getLong("id"));
                    controlRequestUpdateInfo.setRequestId(dy.getLong("requestid"));
                    return controlRequestUpdateInfo;
                })
                .collect(Collectors.toList());
    }
}

/*
 * Scheduled job that runs one collection over every enabled smart-collect scheme. It reads the
 * job's "entire" parameter to choose a full or an incremental run, loads the scheme rows whose
 * enable flag is "1", turns their keys into Long ids, and passes the ids to one FpmCollectService
 * built with a ScheduleCollectStrategy.
 */
package kd.tmc.fpm.business.service.ie.gather.service.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.service.gather.FpmCollectService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.ScheduleCollectStrategy;

/**
 * description: 定时采集任务
 */
public class TimingGatherTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //定时任务参数中，entire可以置为true，触发全量刷新，无参时默认走增量刷新
        Object paramObj = map.getOrDefault("entire", "false");
        // A missing key falls back to "false", and parseBoolean accepts only a case-insensitive
        // "true", so any other value, including a null value or "yes", means incremental.
        boolean entireCollect = Boolean.parseBoolean(String.valueOf(paramObj));
        // Only the sourcebill field is loaded besides the key, and the filter compares enable with
        // the string "1".
        DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect", "sourcebill",
                new QFilter[]{new QFilter("enable", "=", "1")});
        // Null rows are dropped and each primary key goes through its string form into a Long. An
        // empty list is still handed to the service.
        List<Long> schemeIds = Arrays.stream(smartCollectPlans).filter(Objects::nonNull)
                .map(scheme -> Long.valueOf(scheme.getPkValue().toString()))
                .collect(Collectors.toList());
        // The ids and the strategy are fixed here, so collect only takes the full/incremental
        // flag.
        FpmCollectService collectService = new FpmCollectService(schemeIds, new ScheduleCollectStrategy());
        collectService.collect(entireCollect);
    }
}

/*
 * A scheduled task that deletes collect logs whose end time is before a cut-off date, working in
 * batches. It reads the day interval and the batch size from the task parameters and checks their
 * ranges. It counts the matching logs and then calls `handleDeleteLog` repeatedly until the batch
 * count is reached or a batch finds nothing. Each batch queries up to the batch size of logs and
 * deletes them by id.
 */
package kd.tmc.fpm.business.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogQueryService;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogService;
import kd.tmc.fpm.business.mvc.service.smartcollect.impl.CollectLogQueryServiceImpl;
import kd.tmc.fpm.business.mvc.service.smartcollect.impl.CollectLogServiceImpl;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

public class CollectLogCleanTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(CollectLogCleanTask.class);
	/**
	 * Parameter key for the age of the logs in days. It defaults to 15 and must be between 0 and
	 * 90.
	 */
	public static final String TIME_RANGE = "timeRange";
	/**
	 * Parameter key for the batch size. It defaults to 500 and must be between 0 and 1000.
	 */
	public static final String MAX_LIMIT = "maxLimit";

	private CollectLogQueryService queryService = new CollectLogQueryServiceImpl();
	private CollectLogService logService = new CollectLogServiceImpl();

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Object timeParam = map.getOrDefault(TIME_RANGE, "15");
		Object maxLimitParam = map.getOrDefault(MAX_LIMIT, "500");
		// Non-numeric text throws `NumberFormatException` before any range check runs.
		int interval = Integer.parseInt(timeParam.toString());
		int maxLimit = Integer.parseInt(maxLimitParam.toString());

		FpmAssertUtil.isFalse(NumberUtils.greaterThan(interval, 90), ResManager.loadKDString("日期间隔不能超过90天。",
				"CollectLogCleanTask_0", "tmc-fpm-business", new Object[0]));

		FpmAssertUtil.isFalse(NumberUtils.lessThan(interval, 0), ResManager.loadKDString("日期间隔不能小于0天。",
				"CollectLogCleanTask_1", "tmc-fpm-business", new Object[0]));

		FpmAssertUtil.isFalse(NumberUtils.greaterThan(maxLimit, 1000), ResManager.loadKDString("最大清理数量不能超过1000条。",
				"CollectLogCleanTask_2", "tmc-fpm-business", new Object[0]));

		FpmAssertUtil.isFalse(NumberUtils.lessThan(maxLimit, 0), ResManager.loadKDString("最大清理数量不能小于0条。",
				"CollectLogCleanTask_3", "tmc-fpm-business", new Object[0]));

		Date currentTime = DateUtils.getCurrentTime();
		// Logs that ended before this cut-off date are the ones that get deleted.
		Date endTime = DateUtils.getLastDay(currentTime, interval);

		int realDelCount = 0;
		int count = queryService.countCollectLogsByEndTime(endTime);
		if (count <= 0) {
			logger.info("采集日志清理任务已结束，查询无待清理日志");
			return;
		}

		// This sets the number of batches. For example, 1200 logs with a batch size of 500 gives
		// 1200/500+1 = 3 batches. 1000 logs also gives 3 batches, and the extra batch stops early
		// when it finds nothing.
		int pageSize = count / maxLimit + 1;
		logger.info("采集日志清理任务已启动，当前待清理数量：{}，批次最大执行数量：{}，总页数：{}", count, maxLimit, pageSize);
		for (int i = 0; i < pageSize; i++) {
			try {
				int delNum = handleDeleteLog(maxLimit, endTime);
				realDelCount += delNum;
				if (delNum <= 0) {
					break;
				}
			} catch (Exception e) {
				logger.error("采集日志清理任务异常,{}", e.getMessage(), e);
			}
		}

		logger.info("采集日志清理任务已结束，共计处理:{}", realDelCount);
	}

	private int handleDeleteLog(int maxLimit, Date endTime) {

		// Each call queries again from the start instead of using an offset, so progress relies on
		// the earlier batches' logs having been deleted.
		List<CollectLog> collectLogs = queryService.queryCollectLogsByEndTime(endTime, maxLimit);
		if (CollectionUtils.isEmpty(collectLogs)) {
			logger.info("采集日志列表数据为空，无需进行日志清理.");
			return 0;
		}
		List<Long> collectIds = collectLogs.stream().map(CollectLog::getId).collect(Collectors.toList());
		logService.batchDeleteCollectLogs(collectIds);

		// The returned value is the number of ids sent for deletion, not a count confirmed by the
		// delete call.
		return collectIds.size();
	}
}

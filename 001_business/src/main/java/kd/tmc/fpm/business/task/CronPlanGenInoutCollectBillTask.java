/*
 * A scheduled task that generates bills for every enabled periodic-plan template. It reads the
 * number of future days from the task parameters, loads the ids of the enabled templates and
 * splits them into groups of at most ten. For each group it runs a new
 * `CronPlanCollectGenerateBillService` with the days and the comma-joined template ids passed as
 * operation variables. It then logs that batch's outcome. One `OperateOption` is shared across
 * batches: the days value is set once and the template ids are overwritten for each batch.
 */
package kd.tmc.fpm.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.inoutpool.CronPlanCollectGenerateBillService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 周期性计划生成单据的后台任务
 *
 */
public class CronPlanGenInoutCollectBillTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(CronPlanGenInoutCollectBillTask.class);

	/**
	 * 一次最多执行模板数量
	 */
	public static final int SINGLE_EXEC_LIMIT = 10;

		@Override
		public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
			// 接收参数
			int futureDays = getParamValOrDefault(map);
			logger.info("周期性任务执行参数：futureDays:{}", futureDays);

			//查询启用的模板
			QFilter qFilter = new QFilter("enable", "=", "1");
			// Only the id field is loaded, because the generation service receives templates by
			// id.
			DynamicObject[] load = TmcDataServiceHelper.load("fpm_cronplanmaintain", "id", new QFilter[]{qFilter});
			if (load == null || load.length == 0) {
				String errorMessage = ResManager.loadKDString("没有可用的模板", "CronPlanGenInoutCollectBillTask_0",
						"tmc-fpm-business", new Object[]{});
				logger.info(errorMessage);
				// With no enabled template the task throws instead of ending quietly, so the run
				// is reported as failed.
				throw new KDBizException(errorMessage);
			}

			// Empty primary keys are dropped and the rest are turned into strings for joining.
			List<String> stringList = Arrays.stream(load).map(DataEntityBase::getPkValue)
					.filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.toList());

			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", String.valueOf(futureDays));
			int count = 1;
			// 分批生成单据
			List<List<String>> partitionIds = Lists.partition(stringList, SINGLE_EXEC_LIMIT);
			for (List<String> partitionId : partitionIds) {
				// For example, ids 11, 12 and 13 are joined into the string "11,12,13".
				String templateIdStr = String.join(",", partitionId.toArray(new String[0]));
				operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateIdStr);
				// Exceptions are not caught here, so a failing batch stops the remaining batches.
				OperationResult operationResult = doGenerateBill(operateOption);
				// The batch number starts at 1 and is used only in log lines.
				processResult(operationResult, count);
				count++;
			}
		}

	/**
	 * 生成单据
	 */
	private OperationResult doGenerateBill(OperateOption operateOption) {
		logger.info("任务调度-开始执行单据生成");
		CronPlanCollectGenerateBillService cronPlanCollectGenerateBillService = new CronPlanCollectGenerateBillService();
		// Each batch gets a new service and a new result, so outcomes from earlier batches are not
		// carried over.
		cronPlanCollectGenerateBillService.setOperationResult(new OperationResult());
		cronPlanCollectGenerateBillService.setOperationVariable(operateOption.getVariables());

		// The service takes its inputs from the variables set above rather than from an argument.
		cronPlanCollectGenerateBillService.process(null);
		OperationResult operationResult = cronPlanCollectGenerateBillService.getOperationResult();
		logger.info("任务调度-单据生成执行结束");
		return operationResult;
	}

	/**
	 * 处理生成结果
	 */
	private void processResult(OperationResult operationResult, int count) {
		// The outcome is only logged and never thrown. A failed batch with error details logs just
		// the first error.
		if (operationResult.isSuccess()) {
			logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
			return;
		}
		List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
		if (CollectionUtils.isEmpty(allErrorInfo)) {
			logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
			return;
		}

		OperateErrorInfo operateErrorInfo = allErrorInfo.get(0);
		logger.info("第{}批生成单据结果： " + operateErrorInfo.getMessage(), count);
	}



	private int getParamValOrDefault(Map<String, Object> map) {
		// An Integer is used as is and a String is parsed. A parse failure is logged and the value
		// stays at 30. Any other type, such as a Long, keeps 30 without a log entry.
		Object futureDaySObj = map.get("futuredays");
		// 默认30天
		int futureDays = 30;
		if (EmptyUtil.isEmpty(futureDaySObj)) {
			logger.info("没有配置参数【{}】或参数值为空，将使用默认值：30天", "futuredays");
		} else if (futureDaySObj instanceof Integer) {
			futureDays = (Integer) futureDaySObj;
			logger.info("{}:参数值为:{}", "futuredays", futureDays);
		} else if (futureDaySObj instanceof String) {
			try {
				futureDays = Integer.parseInt((String) futureDaySObj);
				logger.info("{}:参数值为:{}", "futuredays", futureDays);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return futureDays;
	}
}

/*
 * Resolves a service interface to a shared instance of its registered implementation. A fixed
 * table, filled once when the class loads, maps each interface class to an implementation class.
 * getService looks up the interface, creates the implementation reflectively on the first request
 * and caches it per interface in a concurrent map, so later calls return that same object. The
 * static getBizService routes every lookup through one shared factory, though any instance would
 * see the same static maps. An unregistered interface, a non-interface class or a failed
 * construction each ends in KDBizException.
 */
package kd.tmc.fpm.business.servicefactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.dataproc.query.ControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IDimensionCombinationQueryService;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.impl.DimensionCombinationQueryServiceImpl;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.InOutCollectSaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataServiceImpl;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.domain.service.impl.ControlService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.ReportImportDataServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.domain.service.impl.SumPlanService;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.mvc.repository.IBillControlTraceIdInfoRepository;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.BillControlTraceIdInfoRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.InoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionLogRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.IReportOrgCheckService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteManagerImpl;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteParamPostProcessorImpl;
import kd.tmc.fpm.business.mvc.service.impl.ControlMatchService;
import kd.tmc.fpm.business.mvc.service.impl.ControlTraceServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ExecuteTimeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportDataBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportLinkExecRecordBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.ReportOrgCheckServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.TemplateManageService;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.inspection.impl.InspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;
import kd.tmc.fpm.business.mvc.service.interior.offset.impl.InternalOffsetServiceImpl;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.service.rpc.IFpmControlRpcService;
import kd.tmc.fpm.business.service.rpc.impl.FpmControlRpcService;
import kd.tmc.fpm.business.service.rules.reportcheck.service.IReportRuleCheck;
import kd.tmc.fpm.business.service.rules.reportcheck.service.impl.ReportRuleCheckService;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.service.log.impl.SyncLogSaveServiceImpl;

public class FpmServiceFactory implements BizServiceFactory {

	/**
	 * Interface-to-implementation registry. It is written only in the static block below and only
	 * read afterwards, so every put finishes during class initialization before any lookup can
	 * run. A second put for the same key would silently replace the first mapping.
	 */
	private static Map<Class<?>, Class<?>> serviceMap = new HashMap<>();
	
	static {
		// To add a service, register its interface here. The implementation needs a no-argument
		// constructor that Class.newInstance can reach, or the first lookup fails.
		serviceMap.put(IFpmControlRpcService.class, FpmControlRpcService.class);
		serviceMap.put(IReportService.class, ReportService.class);
		serviceMap.put(ITemplateService.class, TemplateService.class);
		serviceMap.put(ISumPlanService.class, SumPlanService.class);
		serviceMap.put(IControlService.class, ControlService.class);
		
		serviceMap.put(IDimensionRepository.class, DimensionRepository.class);
		serviceMap.put(IControlRepository.class, ControlRepository.class);
		serviceMap.put(IDimMemberRepository.class, DimMemberRepository.class);
		serviceMap.put(IReportRepository.class, ReportRepository.class);
		serviceMap.put(ITemplateRepository.class, TemplateRepository.class);
		serviceMap.put(ISumPlanRepository.class, SumPlanRepository.class);
		serviceMap.put(IReportVerifyRuleRepository.class, ReportVerifyRuleRepository.class);
		serviceMap.put(IInoutCollectRepository.class, InoutCollectRepository.class);
		serviceMap.put(IControlRequestUpdateInfoRepository.class, ControlRequestUpdateInfoRepository.class);
		serviceMap.put(IBillControlTraceIdInfoRepository.class, BillControlTraceIdInfoRepository.class);
		serviceMap.put(IReportBizService.class, ReportBizService.class);
		serviceMap.put(IReportManageService.class, ReportManageService.class);
		serviceMap.put(ITemplateManageService.class, TemplateManageService.class);
		serviceMap.put(IReportDataQueryService.class, ReportDataQueryService.class);
		serviceMap.put(IMatchRuleBizBillQueryService.class, MatchRuleBizBillQueryService.class);
		serviceMap.put(IReportImportDataService.class, ReportImportDataServiceImpl.class);
		serviceMap.put(ISumPlanBizService.class, SumPlanBizServiceImpl.class);
		serviceMap.put(IDimensionCombinationQueryService.class, DimensionCombinationQueryServiceImpl.class);
		serviceMap.put(SyncLogSaveService.class, SyncLogSaveServiceImpl.class);
		serviceMap.put(IControlExecuteManager.class, ControlExecuteManagerImpl.class);
		serviceMap.put(IExecuteTimeService.class, ExecuteTimeServiceImpl.class);
		serviceMap.put(IControlTraceService.class, ControlTraceServiceImpl.class);
		serviceMap.put(IDataSaveService.class, DataSaveServiceImpl.class);
		serviceMap.put(IControlExecuteParamPostProcessor.class, ControlExecuteParamPostProcessorImpl.class);
		serviceMap.put(IReportOrgCheckService.class, ReportOrgCheckServiceImpl.class);
		serviceMap.put(IControlMatchService.class, ControlMatchService.class);
		serviceMap.put(IReportDataBizService.class, ReportDataBizService.class);
		serviceMap.put(IReportDataSaveService.class, ReportDataSaveService.class);
		serviceMap.put(IControlDataQueryService.class, ControlDataQueryService.class);
		serviceMap.put(ISyncShrekReportDataService.class, SyncShrekReportDataServiceImpl.class);
		serviceMap.put(IReportLinkExecRecordBizService.class, ReportLinkExecRecordBizServiceImpl.class);
		serviceMap.put(IInternalOffsetService.class, InternalOffsetServiceImpl.class);
		serviceMap.put(IInOutCollectSaveService.class, InOutCollectSaveServiceImpl.class);
		serviceMap.put(IInspectionConfigRepository.class, InspectionConfigRepository.class);
		serviceMap.put(IInspectionExecuteBizService.class, InspectionExecuteBizService.class);
		serviceMap.put(IInspectionLogRepository.class, InspectionLogRepository.class);
		serviceMap.put(ICustomDimSeqService.class, CustomDimSeqServiceImpl.class);
		serviceMap.put(IPlanChangeRepository.class, PlanChangeRepository.class);
		serviceMap.put(IPlanChangeService.class, PlanChangeService.class);
		serviceMap.put(IPlanChangeBizService.class, PlanChangeBizServiceImpl.class);
        serviceMap.put(IReportRuleCheck.class, ReportRuleCheckService.class);
	}

	/**
	 * Static fields initialize in textual order, so serviceMap is already filled when this line
	 * runs, but INSTANCE_MAP is still null while this constructor executes; the constructor must
	 * not touch it.
	 */
	private static final BizServiceFactory serviceFactory = new FpmServiceFactory();

	/**
	 * Cache of created services keyed by interface. Nothing here removes entries, so each instance
	 * lives as long as this class. 256 is only an initial capacity, not a limit. Two interfaces
	 * mapped to the same implementation would each get their own instance.
	 */
	private static final Map<Class<?>, Object> INSTANCE_MAP = new ConcurrentHashMap<Class<?>, Object>(256);

	/**
	 * Static entry point. For example, getBizService(IReportService.class) creates a ReportService
	 * on the first call and returns that same object on every later call.
	 */
	public static <T> T getBizService(Class<T> clz) {
		return serviceFactory.getService(clz);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clz) {
		// Fast path for services already built. Because entries are never removed, the get that
		// follows cannot miss once containsKey succeeds. A null clz fails here with
		// NullPointerException, since ConcurrentHashMap rejects null keys.
		if(INSTANCE_MAP.containsKey(clz)) {
			return (T)INSTANCE_MAP.get(clz);
		}
		
		// Checked only on a cache miss. Because only interfaces ever reach the cache, a concrete
		// class such as ReportService.class is always rejected here, even though it is a
		// registered implementation.
		if(!clz.isInterface()) {
			throw new KDBizException(clz.getName() + "is not an interface");
		}
		
		// An interface not in serviceMap, for example BizServiceFactory.class, passes the
		// interface check but gets null here and is rejected.
		Class<?> implClazz = serviceMap.get(clz);
		if(implClazz == null) {
			throw new KDBizException("interface not register");
		}
		
		try {
			// The object is built before the cache is consulted again, so two threads that miss at
			// the same moment may both run the constructor. computeIfAbsent then keeps whichever
			// object was stored first and drops the other. Implementation constructors should
			// therefore be cheap and tolerate running more than once.
			Object newInstance = implClazz.newInstance();
			// Returning the map's value rather than newInstance means every caller shares the one
			// cached object, even when a racing thread won.
			Object instance = INSTANCE_MAP.computeIfAbsent(clz, key -> newInstance);
			// The unchecked cast is erased at runtime. If a registered class did not implement the
			// interface, the ClassCastException would surface in the caller at assignment, not
			// here.
			return (T)instance;
		} catch (Exception e) {
			// Any checked or runtime exception from reflection or the constructor is rethrown as
			// KDBizException carrying only its message, not the original exception as cause.
			// Errors such as ExceptionInInitializerError are not caught and propagate unchanged.
			throw new KDBizException(e.getMessage());
		}
		
	}

}

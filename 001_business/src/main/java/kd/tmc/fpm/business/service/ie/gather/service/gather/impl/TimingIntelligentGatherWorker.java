/*
 * Collects business data on a schedule by paging through the scheme's source bill, newest id
 * first, and passing each page to the inherited work method. The applicability condition is
 * deserialized and turned into a QFilter, then narrowed to the scheme's apply orgs when any are
 * given. Each page is read as a DataSet, flattened into dynamic objects with a property map, and
 * handed to super.work, whose gather records accumulate across pages. Whether the run ends
 * normally or by an exception, one gather log built from those records, the org set and any stack
 * trace is saved at the end.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 定时的业务数据采集工作器，
 * 使用 ORM 接口按 id 倒序分页查询源单数据
 *
 */
public class TimingIntelligentGatherWorker extends AbsIntelligentGatherWorker {

    private static final Log logger = LogFactory.getLog(TimingIntelligentGatherWorker.class);

    /**
     * The default of 800 is only a fallback, because both constructors overwrite it, either with
     * the scheme's batch size or with the explicit argument.
     */
    private int pageSize = 800;

    private IntelligentGatherScheme scheme;

    public TimingIntelligentGatherWorker(IntelligentGatherScheme scheme) {
        super(scheme, null);
        this.scheme = scheme;
        this.pageSize = scheme.getBatchSize();
    }

    public TimingIntelligentGatherWorker(IntelligentGatherScheme scheme, int pageSize) {
        super(scheme, null);
        this.scheme = scheme;
        this.pageSize = pageSize;
    }

    @Override
    public void doWork() {
        logger.info(String.format("%s 采集方案开始采集：采集分页大小为-> %d，开始采集时间为 -> %s",
                scheme.getName(), pageSize, DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss")));
        // These three locals are declared before the try so the finally block can still build the
        // gather log when setup or any page fails; breakError stays null on success.
        String breakError = null;
        DynamicObject[] bills = null;
        Set<Long> orgs = null;
        List<GatherRecord> records = new ArrayList<>(10);
        try {
            MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
            // 适用条件反序列化为 CRCondition
            CRCondition applyFilter = SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            // 适用条件过滤
            QFilter qFilter = filterBuilder.getQFilter();
            // A null filter is thrown as a business exception, which the outer catch turns into
            // breakError, so the run still ends with a saved log instead of propagating.
            if (qFilter == null) {
                throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验", "TimingIntelligentGatherWorker_0", "tmc-fpm-business", new Object[0]));
            }

            // 适用条件加上采集差异维度带过来的 采集组织限制
            List<ApplyOrg> applyOrgs = scheme.getApplyOrgs();
            if (EmptyUtil.isNoEmpty(applyOrgs)) {
                // Null entries are dropped and ids go into a set, so duplicate orgs collapse; orgs
                // stays null when the scheme has no apply orgs, and that null reaches the gather
                // log.
                orgs = applyOrgs.stream().filter(Objects::nonNull)
                        .map(o -> o.getOrgId())
                        .collect(Collectors.toSet());
                // 采集的组织对应动态对象的字段
                String mainOrg = sourceMainEntityType.getMainOrg();
                // The extra clause is ANDed onto the applicability filter against the entity's
                // main-org field, so only bills of the listed orgs are paged.
                qFilter.and(new QFilter(mainOrg, "in", orgs));
            }

            // 输出拼接好的过滤字段
            logger.info(String.format("适用条件过滤 QFilter：%s", qFilter.toString()));
            // 输出业务来源单经适用条件过滤之后的总单数
            int count = TmcDataServiceHelper.count(scheme.getSourceBill(), new QFilter[]{qFilter});
            logger.info(String.format("业务来源单【%s】经适用条件过滤之后的总单数：%d", scheme.getSourceBill(), count));

            // 采集所需要查询的属性集合
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);
            String queryProps = attrs.stream().collect(Collectors.joining(","));
            logger.info(String.format("本次需要查询的属性有：%s", queryProps));

            ORM.create();
            // Offsets are page * pageSize under "id desc"; for example, with pageSize 800, page 2
            // reads rows 1600 to 2399.
            int page = 0;
            while (true) {
                DataSet dsn = ORM.create().queryDataSet(TimingIntelligentGatherWorker.class.getName(), scheme.getSourceBill(),
                        queryProps, new QFilter[]{qFilter}, "id desc", page * pageSize, pageSize);
                try {
                    if (dsn.isEmpty()) { // 没有更多数据时结束
                        break;
                    }
                    // The query attributes are passed again so the flattened objects and the
                    // returned property map (item2) match the selected columns that super.work
                    // needs.
                    Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple = MetadateDealHelper.toPlainDynamicObject(dsn, attrs, scheme);
                    DynamicObjectCollection rets = tuple.item1;
                    bills = rets.toArray(new DynamicObject[0]);
                    List<GatherRecord> gatherRecordLst = super.work(bills, tuple.item2);
                    records.addAll(gatherRecordLst);
                    logger.info(String.format("【%s】采集方案开始第 %d 批次采集数据，本次采集 %s 条...", scheme.getName(), page, rets.size()));
                    page++;
                } finally {
                    // Closing in finally also runs on the break for an empty page, so every opened
                    // DataSet is released.
                    dsn.close();
                }
            }
        } catch (Exception e) {
            logger.error("采集中断异常，排查：", e);
            breakError = ExceptionUtils.getStackTrace(e);
        } finally {
            // bills holds only the most recently read page, so this count is that page's length,
            // or 0 when no page was converted.
            Integer cnt = Optional.ofNullable(bills)
                    .map(o -> o.length)
                    .orElseGet(() -> 0);
            GatherLogger gatherLogger = GatherLoggerConvert.createGatherLogger(cnt, breakError, records, orgs, scheme);
            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, null);
            TmcDataServiceHelper.save(new DynamicObject[]{gatherLoggerDy});
        }
    }

}

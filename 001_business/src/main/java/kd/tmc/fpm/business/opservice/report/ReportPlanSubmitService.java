/*
 * Submits report plans in groups of five through the report business service, inside a trace span
 * opened for process. The whole submit is skipped when the ReportOpType operation variable equals
 * the OP type's number. getSelector adds id, billno and informant to the base selector's fields.
 */
package kd.tmc.fpm.business.opservice.report;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * @Description 填报计划_提交
 */
public class ReportPlanSubmitService extends AbstractTmcBizOppService {
    private ReportBizService reportBizService = new ReportBizService();
    private ReportRepository repository = new ReportRepository();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("informant");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        try (IFpmTracer tracer = IFpmTracer.getInstance();
             IFpmTraceSpan span = IFpmTracer.getInstance()
                     .createSpan(String.format("%s-%s", ReportPlanSubmitService.class.getSimpleName(), "process"))) {
            //report submit service
            span.addTag("report submit service");
            String reportOpType = this.getOperationVariable().get("ReportOpType");
            // A null or any other value falls through to the submit; only an exact match with OP's
            // number returns early, before any tracing output is printed.
            if (ReportOpType.OP.getNumber().equals(reportOpType)) {
                return;
            }
            List<Long> reportIds = Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(reportIds)) {
                return;
            }

            //分5个一组进行提交
            int limit = 5;
            // Twelve ids, for example, give groups of 5, 5 and 2, each sent in its own
            // batchSubmitReport call; turning a group into a set drops duplicate ids within that
            // group only.
            List<List<Long>> partitionIds = Lists.partition(reportIds, limit);
            partitionIds.forEach(ids -> {
                Set<Long> reportIdSet = new HashSet<>(ids);
                reportBizService.batchSubmitReport(reportIdSet);
            });

            // Reached only when every group has been sent; an early return or an exception skips
            // printing, though try-with-resources still closes span and tracer.
            tracer.print();
        }
    }
}

/*
 * Base for trace strategies that can wrap one another. The root constructor groups the current
 * execute parameters per bill, and the wrapping constructor shares the parent's maps, generator,
 * context and parameter list by reference. processControlTraceIds filters the batch in place, lets
 * the wrapped strategy run first, then runs this strategy's own step on the bills left. A new id
 * comes from the generator and flags the bill as first, and later filters use that flag to skip
 * it.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.trace.IControlTraceIdGenerator;
import kd.tmc.fpm.business.mvc.service.control.trace.IControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @Description 抽象控制策略
 */
public abstract class AbstractControlStrategy implements IControlTraceStrategy {

    protected static final Log logger = LogFactory.getLog(AbstractControlStrategy.class);
    /**
     * 单据控制链路信息
     */
    protected Map<Long, ControlTraceBroke> billControlTraceBroke;
    /**
     * 父策略
     */
    protected AbstractControlStrategy abstractControlStrategy;
    /**
     * 预算方案上下文
     */
    protected ControlContext controlContext;
    /**
     * 参数单据控制链路信息
     */
    protected Map<Long, ControlTraceBroke> paramBillControlTraceBroke;
    /**
     * 控制链路id生成接口
     */
    protected IControlTraceIdGenerator controlTraceIdGenerator;
    /**
     * 占用执行参数列表
     */
    protected List<ControlExecuteParam> controlExecuteParamList;
    /**
     * 单据与方案映射
     */
    protected Map<Long, Set<Long>> billSystemMap;

    /**
     * Uses a generator that returns the bill's own id, so a new trace id equals the bill id.
     */
    public AbstractControlStrategy(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        this(controlContext, controlExecuteParamList, billBizInfo -> billBizInfo.getBillId());
    }

    /**
     * Root constructor; it creates empty maps before init so init can fill billSystemMap and
     * paramBillControlTraceBroke, while billControlTraceBroke stays empty for a subclass step to
     * fill.
     */
    public AbstractControlStrategy(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList, IControlTraceIdGenerator controlTraceIdGenerator) {
        this.billControlTraceBroke = new HashMap<>(16);
        this.controlContext = controlContext;
        this.paramBillControlTraceBroke = new HashMap<>(16);
        this.billSystemMap = new HashMap<>(16);
        this.controlTraceIdGenerator = controlTraceIdGenerator;
        this.controlExecuteParamList = controlExecuteParamList;
        // Must run last, since it reads the parameter list and context and writes into the maps
        // set above.
        this.init();
    }

    /**
     * Wrapping constructor: it takes the parent's maps by reference so both see the same data, and
     * it skips init; billSystemMap is not copied, so it is null in a wrapper.
     */
    public AbstractControlStrategy(AbstractControlStrategy abstractControlStrategy) {
        this.abstractControlStrategy = abstractControlStrategy;
        this.billControlTraceBroke = abstractControlStrategy.billControlTraceBroke;
        this.controlContext = abstractControlStrategy.controlContext;
        this.paramBillControlTraceBroke = abstractControlStrategy.paramBillControlTraceBroke;
        this.controlTraceIdGenerator = abstractControlStrategy.controlTraceIdGenerator;
        this.controlExecuteParamList = abstractControlStrategy.controlExecuteParamList;
    }

    /**
     * Groups parameters by bill id: each bill collects its system ids and one ControlTraceBroke
     * that receives every parameter's report org and actual amount, plus the subject's flow type
     * when a subject is set. For example, two parameters for one bill in systems 1 and 2 give that
     * bill the set {1, 2} and a single broke fed with both amounts.
     */
    private void init() {
        Map<Long, AccountMember> accountMemberMap = new HashMap<>(256);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            Set<Long> systemIds = billSystemMap.computeIfAbsent(billBizInfo.getBillId(), k -> new HashSet<>(4));
            systemIds.add(controlExecuteParam.getSystemId());
            ControlTraceBroke controlTraceBroke = paramBillControlTraceBroke.computeIfAbsent(billBizInfo.getBillId(), k -> new ControlTraceBroke(billBizInfo));
            controlTraceBroke.addReportOrgId(controlExecuteParam.getReportOrgId());
            controlTraceBroke.addAmount(controlExecuteParam.getActAmount());
            Long subjectId = controlExecuteParam.getSubjectId();
            // With no subject there is no flow type to add, but the report org and amount were
            // already recorded above.
            if (EmptyUtil.isEmpty(subjectId)) {
                continue;
            }
            AccountMember accountMember = accountMemberMap.get(subjectId);
            // On a cache miss it loads every member of this system's main subject dimension at
            // once, so later subjects from the same system hit the cache; duplicate ids within one
            // load keep the first member.
            if (Objects.isNull(accountMember)) {
                FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
                Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                accountMemberMap.putAll(subjectDim.getAllDimMemberList().stream().map(AccountMember.class::cast)
                        .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a)));
                accountMember = accountMemberMap.get(subjectId);
            }
            controlTraceBroke.addFlowType(accountMember.getFlowType());
        }
    }

    @Override
    public void processControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceIdInfo) {
        if (Objects.isNull(controlTraceIdInfo)) {
            throw new KDBizException("");
        }
        this.filter(billBizInfoList, controlTraceIdInfo);
        // Inner strategies run before this one's own step, so their removals and new ids apply
        // first. For example, a can-break step loads the upstream data that a wrapping
        // amount-opposite step then reads.
        if (Objects.nonNull(this.abstractControlStrategy)) {
            this.abstractControlStrategy.processControlTraceIds(billBizInfoList, controlTraceIdInfo);
        }
        // Checked only after the wrapped strategy has run, since it may have removed the last
        // bills.
        if (EmptyUtil.isEmpty(billBizInfoList)) {
            return;
        }
        doProcessControlTraceIds(billBizInfoList, controlTraceIdInfo);
    }

    protected void filter(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceIdInfo) {
        // 过滤后仅保留有链路信息且尚未生成新链路id的单据
        Iterator<BillBizInfo> iterator = billBizInfoList.iterator();
        while (iterator.hasNext()) {
            BillBizInfo next = iterator.next();
            ControlTraceIdInfo.BillControlTraceIdInfo billControlTraceIdInfo = controlTraceIdInfo.getBillControlTraceIdInfo(next.getBillId());
            // Dropping bills without info keeps setNewControlTraceId, which looks the info up
            // without a null check, to bills that have it.
            if (EmptyUtil.isEmpty(billControlTraceIdInfo)) {
                iterator.remove();
                continue;
            }
            if (billControlTraceIdInfo.isFirst()) {
                iterator.remove();
                continue;
            }
        }
    }

    /**
     * 执行具体业务
     *
     * @param billBizInfoList
     * @param controlTraceIdInfo
     */
    protected abstract void doProcessControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceIdInfo);

    /**
     * Overwrites the bill's trace id with the generator's result and sets first, so filter drops
     * the bill in any later pass; with the default generator, a bill with id 42 gets trace id 42.
     */
    protected void setNewControlTraceId(BillBizInfo billBizInfo, ControlTraceIdInfo controlTraceIdInfo) {
        Long cotrolTraceId = controlTraceIdGenerator.generateControlTraceId(billBizInfo);
        logger.info("业务单据：{}，生成的链路id：{}", billBizInfo.getBillNo(), cotrolTraceId);
        ControlTraceIdInfo.BillControlTraceIdInfo billControlTraceIdInfo = controlTraceIdInfo.getBillControlTraceIdInfo(billBizInfo.getBillId());
        billControlTraceIdInfo.setControlTraceId(cotrolTraceId);
        billControlTraceIdInfo.setFirst(true);
    }

    /**
     * Joins the bill and system ids with an underscore; for example, 42 and 7 give "42_7".
     */
    protected String getGroupKey(Long billId, Long systemId) {
        return String.join("_", billId.toString(), systemId.toString());
    }
}

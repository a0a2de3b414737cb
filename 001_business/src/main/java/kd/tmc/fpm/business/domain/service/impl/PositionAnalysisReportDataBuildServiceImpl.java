/*
 * Builds the data for a fund position analysis report. It trims the subject dimension to the
 * selected accounts and splits account trees by flow type, fills one template dimension for each
 * non-metric main dimension that has members, and reads opening bank balances. buildTemplate runs
 * the parent build, then the two create steps, then fills the template. init then uses that
 * template's period and currency scopes to find the latest balance on or before the opening date
 * for each account and currency. It stores the result on the PositionAnalysisReport returned by
 * getAnalysisReportInstance.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.PositionAnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;

public class PositionAnalysisReportDataBuildServiceImpl extends AbstractVirtualTemplateAnalysisReportDataBuildService {
    public PositionAnalysisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    @Override
    public void buildSystem() {
        Dimension accountDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        List<DimMember> dimMemberList=accountDim.getAllDimMemberList();
        // 只要选中的科目
        List<Long> subjects = header.getSubjects();

        // Members are kept when no subjects are selected or when their id is among the selected
        // ones, then grouped by flow type. Every member must be an AccountMember, or the cast
        // throws ClassCastException.
        Map<FlowType, List<AccountMember>> accountMap = dimMemberList.stream().filter(item -> CollectionUtils.isEmpty(subjects) || subjects.contains(item.getId())).map(AccountMember.class::cast).collect(Collectors.groupingBy(AccountMember::getFlowType));
        for (Map.Entry<FlowType, List<AccountMember>> flowTypeListEntry : accountMap.entrySet()) {
            List<AccountMember> flowAccountMemList = flowTypeListEntry.getValue();
            List<DimMember> rebuildLevel = new ArrayList<>(8);
            FlowType flowType = flowTypeListEntry.getKey();
            for (AccountMember accountMember : flowAccountMemList) {
                List<DimMember> allChildMember = accountMember.getAllChildMember();
                // Within one flow-type group, a descendant is detached only when its flow type
                // differs from both the group's and its parent's. Example: in group IN, parent P
                // (IN) has child C (OUT), and C has child G (OUT). C differs from IN and from P,
                // so it is cut loose. G matches its parent C, so it stays under C and moves with
                // it.
                allChildMember.stream()
                        .map(AccountMember.class::cast)
                        .filter(item -> flowType != item.getFlowType())
                        .filter(item -> Objects.nonNull(item.getParent()))
                        .filter(item -> ((AccountMember) item.getParent()).getFlowType() != item.getFlowType()).forEach(item -> {
                            // Removing the member from its parent's child list and clearing both
                            // parent fields keeps the tree consistent from both sides before the
                            // member is passed on for re-levelling.
                            item.getParent().getChildren().remove(item);
                            item.setParent(null);
                            item.setParentId(null);
                            rebuildLevel.add(item);
                        });
            }

            // The detached members are passed to rebuildMemberLevel with level 1; the level filter
            // below depends on the levels set here.
            rebuildMemberLevel(rebuildLevel, 1);
        }

        // Only level-1 members become the dimension's member list. The filter runs over the full
        // list captured at the start, so it also keeps top-level members that were not among the
        // selected subjects.
        accountDim.setMemberList(dimMemberList.stream().filter(item -> item.getLevel() == 1).collect(Collectors.toList()));

    }

    @Override
    AnalysisReportDataService getAnalysisReportDataService() {
        // dynamicCalculate returns the adapter's chosen inner service, so every later add call in
        // this chain configures that service directly. The org strategy depends on isFromMultiDim:
        // when true, only top members of the org dimension are used; otherwise the header's
        // organisations are used.
        return new RelationShrekAnalysisReportDataServiceAdapter(this.system, this.analysisReport, this.queryAllDimensionIds)
                .dynamicCalculate()
                .addDimensionMemberStrategy(new AnalysisPeriodMemberStrategy(this.analysisReport))
                .addDimensionMemberStrategy(isFromMultiDim()
                        ? new AnalysisMemberOnlyTopStrategy().addDimensionId(this.system.getMainDimensionByDimType(DimensionType.ORG).getId())
                        : new AnalysisOrgMemberStrategy(this.header.getOrg(), true))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new AccountTypeDimProcessServiceImpl(this.analysisReport))
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, this.analysisReport, this.system));
    }

    @Override
    public void buildTemplate() {
        // fillTemplateInfo runs last, so it reads the system's main dimensions only after the
        // parent build and both create steps have run.
        super.buildTemplate();
        // 创建本币
        createReportCurrency();
        // 创建账户类型
        createViAccountDim();
        fillTemplateInfo();
    }


    private void fillTemplateInfo() {
        List<Dimension> mainDimList = this.system.getMainDimList();
        // The loop index is the dimension's position in the main list, and skipped dimensions
        // still use up an index. Sequences can therefore have gaps: if the dimension at index 1 is
        // skipped, the others get 1, 3, 4.
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimension = mainDimList.get(i);
            // Metric dimensions and dimensions without members get no template dimension at all.
            if (dimension.getDimType().isMetric() || EmptyUtil.isEmpty(dimension.getAllDimMemberList())) {
                continue;
            }
            doFillTemplateInfo(dimension, i);
        }
    }

    // 将模板对象dimension填充模板信息
    private void doFillTemplateInfo(Dimension dimension, int index) {
        //构造模板维度
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimension.getId());
        //设置维度位置
        templateDim.setSequence(index + 1);
        templateDim.setDimensionName(dimension.getName());

        DimensionType dimType = dimension.getDimType();
        templateDim.setDimType(dimType);

        // System dimensions are made visible; the others keep the TemplateDim default.
        if (dimType.isSystemDim()) {
            templateDim.setVisible(true);
        }
        //设置维度位置
        switch (dimType) {
            case CURRENCY:
                //币种为列
                templateDim.setLocation(DimLocation.COL);
                //币种层级为1
                templateDim.setLevel(1);
                //维度成员，来源于选择的币种
                templateDim.setMemberScope(this.header.getCurrency());
                break;
            case ACCOUNTTYPE:
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(1);
                //未设置流向时，不限流向
                if (EmptyUtil.isEmpty(this.header.getFlow())) {
                    // The header itself is changed here, so later readers of header.getFlow see
                    // the no-limit value instead of an empty one.
                    this.header.setFlow(FlowEnum.NONLIMIT.getValue());
                }
                Set<String> set = new HashSet<>(8);
                set.add(FlowEnum.OUTFLOW.getValue());
                set.add(FlowEnum.INFLOW.getValue());
                // Only account-type members whose number equals the outflow or inflow value enter
                // the scope.
                fillVirtualSubjectFlowMemberScope(dimension, templateDim,dm -> set.contains(dm.getNumber()));
                break;
            case SUBJECTS:
                //科目为行
                templateDim.setLocation(DimLocation.ROW);
                //级次为2级
                templateDim.setLevel(2);
                List<Long> subjects = this.header.getSubjects();
                if (EmptyUtil.isEmpty(subjects)) {
                    // With no selected subjects, the scope falls back to every subject member
                    // whose flow type is IN or OUT; members of any other flow type are left out.
                    subjects = dimension.getAllDimMemberList().stream().map(AccountMember.class::cast).filter(accountMember -> accountMember.getFlowType() == FlowType.IN || accountMember.getFlowType() == FlowType.OUT).map(DimMember::getId).collect(Collectors.toList());
                }
                templateDim.setMemberScope(subjects);
                templateDim.setIncludeSum(true);
                break;
            case PERIOD:
                //期间默认列
                templateDim.setLocation(DimLocation.COL);
                //多层，默认二层
                templateDim.setLevel(2);
                //期间范围取选择的期间
                templateDim.setMemberScope(this.header.getPeriodId());
                templateDim.setIncludeSum(true);
                templateDim.setIncludeSubSum(true);

                break;
            case ORG:
                templateDim.setLocation(DimLocation.PAGE);

                List<Long> orgList = this.header.getOrg();
                // Without selected organisations the scope stays unset. The break leaves only the
                // switch, so the dimension is still finalised and added below.
                if (EmptyUtil.isEmpty(orgList)) {
                    break;
                }
                templateDim.setMemberScope(orgList);
                break;
            default:
                setStatisticsDimOrPage(dimension, templateDim);
                break;
        }
        // Both calls run for every case, including the org case that breaks early.
        addAllMemberIfNeed(templateDim);
        addTemplateDim2TemplateInfo(dimension, templateDim);
    }

    @Override
    protected AnalysisReport getAnalysisReportInstance() {
        // The org dimension is registered as the report's sum dimension.
        return new PositionAnalysisReport().addSumDimensionId(system.getMainDimensionByDimType(DimensionType.ORG).getId());
    }


    @Override
    protected void init() {
        super.init();

        // The template must have a period dimension, or get throws NoSuchElementException. The
        // earliest-period lookup below throws the same way when no period member is in scope.
        TemplateDim templateDim = this.analysisTemplate.getAllTemplateDim().stream().filter(o -> o.getDimType().isPeriodDim()).findFirst().get();

        List<Long> memberScope = templateDim.getMemberScope();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<DimMember> allPeriodMemberList = periodDim.getAllDimMemberList();

        //最小的期间
        PeriodMember periodMember = allPeriodMemberList.stream().filter(item -> memberScope.contains(item.getId())).map(item -> (PeriodMember) item).sorted(Comparator.comparing(PeriodMember::getStartDate)).findFirst().get();

        // 期初日期取最小期间开始日期前一天
        Date lastDay = DateUtils.getLastDay(periodMember.getStartDate(), 1);
        // The currency template dimension is required in the same way. Its scope holds dimension
        // member ids, which are mapped to their source ids because the balance query filters on
        // currency.id.
        TemplateDim currencyTemDim = this.analysisTemplate.getAllTemplateDim().stream().filter(td -> td.getDimType().isCurrencyDim()).findFirst().get();
        Set<Long> currencyMemberScope = new HashSet<>(currencyTemDim.getMemberScope());

        // 获取源币种，根据币种源id来过滤
        Set<Long> currencySourceIds = this.system.getMainDimensionByDimensionId(currencyTemDim.getDimensionId()).getAllDimMemberList().stream().filter(dimMember -> currencyMemberScope.contains(dimMember.getId())).map(DimMember::getSourceId).collect(Collectors.toSet());
        // Only balances on or before the opening date are read, and only for the header's fund
        // position accounts and the selected currencies.
        QFilter qFilter = new QFilter("accountbank.id", "in", header.getFundPositionAcctIds()).and("bizdate", "<=", lastDay).and("currency.id", "in", currencySourceIds);
        String selectFields = "id,amount,accountbank.id,bizdate,currency.id";
        DataSet accountBalanceDataSet = QueryServiceHelper.queryDataSet("QueryAccountBank", "bei_bankbalance", selectFields, new QFilter[]{qFilter}, null);
        // 找出最大的bizdate, 账户id+币种+bizdate
        DataSet finish = accountBalanceDataSet.copy().groupBy(new String[]{"accountbank.id", "currency.id"}).max("bizdate").finish();
        // Joining back on account, currency and that latest date keeps only the newest balance
        // rows. Example: account A in one currency with rows dated the 3rd and the 10th keeps only
        // the 10th. Two rows on the 10th would both be kept and summed below.
        DataSet filter = accountBalanceDataSet.join(finish)
                .on("accountbank.id", "accountbank.id")
                .on("bizdate", "bizdate")
                .on("currency.id", "currency.id")
                .select(DataSetUtil.getSelectFields(accountBalanceDataSet).split(",")).finish();

        PeriodStartBalance periodStartBalance = new PeriodStartBalance();
        while (filter.hasNext()) {
            Row row = filter.next();
            // Amounts are scaled to the template's amount unit before they are added.
            BigDecimal amount = convertUnit(CommonUtils.getBigDecimalValue(row.getBigDecimal("amount")));

            Long currencyId = row.getLong("currency.id");
            // 原币期初金额
            periodStartBalance.addAmount(currencyId, amount);
            //本币期初金额
            BigDecimal rate = this.analysisReport.getExchangeRate(currencyId);
            // Each row adds to its own currency's total and, converted with the report's exchange
            // rate, to the local total. Example: 1000 at rate 7 adds 1000 to that currency and
            // 7000 to the local total.
            periodStartBalance.addAmount(amount.multiply(rate));
        }
        PositionAnalysisReport positionAnalysisReport = (PositionAnalysisReport) this.analysisReport;
        positionAnalysisReport.setPeriodStartBalance(periodStartBalance);
        // All three DataSets are closed after the loop has read filter to its end.
        DataSetUtil.closeDataSet(accountBalanceDataSet, finish, filter);
    }

    private BigDecimal convertUnit(BigDecimal amount) {
        // Converts from the base unit ONE to the template's unit. The template unit is mapped to
        // AmountUnitEnum by name, so valueOf throws IllegalArgumentException when no constant has
        // that name.
        return AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, this.analysisTemplate.getAmountUnit().name()), amount);
    }
}

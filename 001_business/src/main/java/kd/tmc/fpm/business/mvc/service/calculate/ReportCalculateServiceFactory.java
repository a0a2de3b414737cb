/*
 * Builds a configured ReportCalculateService: each builder() call creates a fresh
 * ReportCalculateServiceImpl, and addSystem and addStrategy configure it and return the builder
 * for chaining.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportCalculateServiceImpl;

/**
 * 提供给外部使用的计算service
 */
public class ReportCalculateServiceFactory {

    private static ReportCalculateService getEmptyStrategyService() {
        return new ReportCalculateServiceImpl();
    }

    public static ReportCalculateServiceBuilder builder() {
        return new ReportCalculateServiceBuilder(getEmptyStrategyService());
    }


    public static class ReportCalculateServiceBuilder {

        private ReportCalculateService calculateService;

        /**
         * Package-private, so outside code starts from builder(); the casts below assume the held
         * service is a ReportCalculateServiceImpl.
         */
        ReportCalculateServiceBuilder(ReportCalculateService calculateService) {
            this.calculateService = calculateService;
        }

        public ReportCalculateServiceBuilder addSystem(FundPlanSystem system) {
            ((ReportCalculateServiceImpl)this.calculateService).addSystem(system);
            return this;
        }

        public ReportCalculateServiceBuilder addStrategy(FormulaGenerateStrategy strategy) {
            ((ReportCalculateServiceImpl)this.calculateService).addStrategy(strategy);
            return this;
        }


        /**
         * Returns the same instance the builder configured, so later builder calls still change
         * it.
         */
        public ReportCalculateService build() {
            return this.calculateService;
        }
    }
}

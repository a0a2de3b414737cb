/*
 * Builds a predicate that keeps the account members matching a flow direction.
 */
package kd.tmc.fpm.business.helper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;

public class AnalysisInfoHelper {

    private static final Log logger = LogFactory.getLog(AnalysisInfoHelper.class);

    public static Predicate<AccountMember> getSubjectFilterByFlow(String flow) {
        Set<FlowType> flowTypes = new HashSet<>(8);
        // NONLIMIT accepts both IN and OUT; any other number maps to a single FlowType through
        // getByNumber.
        if (Objects.equals(flow, FlowType.NONLIMIT.getNumber())) {
            flowTypes.add(FlowType.IN);
            flowTypes.add(FlowType.OUT);
        } else {
            flowTypes.add(FlowType.getByNumber(flow));
        }
        // A member passes when its flow is accepted and it either has no parent or its flow
        // differs from its parent's; e.g. for flow IN, an IN child under an IN parent is dropped,
        // while an IN child under an OUT parent is kept.
        return accountMember -> {
                    // 1. 流向
                    if (!flowTypes.contains(accountMember.getFlowType())) {
                        return false;
                    }
                    // The cast expects every parent of an account member to be an AccountMember
                    // itself.
                    AccountMember parent = (AccountMember) accountMember.getParent();
                    // 2. 无上级 直接返回
                    if (Objects.isNull(parent)) {
                        return true;
                    }
                    // 3. 流向与上级不一致时保留
                    return parent.getFlowType() != accountMember.getFlowType();
                };
    }
}

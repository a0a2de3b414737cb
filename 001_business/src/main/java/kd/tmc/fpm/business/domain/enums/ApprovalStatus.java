/*
 * Mirrors InoutCollectApprovalStatusEnum's approval states, copying each code through getCode when
 * the constant is built.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

/**
 * 审批状态
 */
public enum ApprovalStatus implements ITypeEnum {
    NOT_APPROVAL(InoutCollectApprovalStatusEnum.NOT_APPROVAL), // 未审批
    APPROVING(InoutCollectApprovalStatusEnum.APPROVING), // 审批中
    APPROVED(InoutCollectApprovalStatusEnum.APPROVED); // 已审批

    private String number;

    ApprovalStatus(InoutCollectApprovalStatusEnum approvalStatusEnum) {
        // Copied once at construction; later getNumber calls return this field without consulting
        // the shared enum.
        this.number = approvalStatusEnum.getCode();
    }

    ApprovalStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return this.number;
    }
}

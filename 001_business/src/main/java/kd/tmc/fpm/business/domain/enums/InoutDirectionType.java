/*
 * Income and expense directions whose numbers are the codes of the matching
 * InoutCollectInoutDirectionEnum constants, so stored codes map back via ITypeEnum.getByNumber.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectInoutDirectionEnum;

public enum InoutDirectionType implements ITypeEnum{

    IN(InoutCollectInoutDirectionEnum.IN),

    OUT(InoutCollectInoutDirectionEnum.OUT),

    OTHER(InoutCollectInoutDirectionEnum.OTHER);

    private String number;

    InoutDirectionType(InoutCollectInoutDirectionEnum inoutDirectionEnum){
        this.number = inoutDirectionEnum.getCode();
    }

    /**
     * Takes a number directly rather than from the common enum.
     */
    InoutDirectionType(String number){
        this.number = number;
    }
    @Override
    public String getNumber() {
        return number;
    }
}

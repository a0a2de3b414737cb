/*
 * Two arithmetic operators, addition and subtraction, each pairing a localized name with its
 * symbol. getValueOfAllElement collects the symbols in declaration order.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum OperationSymbolEnum {
    
    ADD(new MultiLangEnumBridge("加法", "OperationSymbolEnum_0", "tmc-fpm-common"), "+"),
    SUBTRACT(new MultiLangEnumBridge("减法", "OperationSymbolEnum_1", "tmc-fpm-common"), "-");
    
    /** 操作符名称*/
    private MultiLangEnumBridge name = null;
    
    /** 操作符符号*/
    private String value = null;
    
    private OperationSymbolEnum(MultiLangEnumBridge name, String value){
        this.name = name;
        this.value = value;
    }
    
    /**
     * Despite the local name, the array holds symbols, giving {"+", "-"}. A fresh array is built
     * on each call, so callers may change it.
     */
    public static String[] getValueOfAllElement(){
        OperationSymbolEnum[] enums = OperationSymbolEnum.values();
        String[] names = new String[enums.length];
        
        int i = 0;
        for(OperationSymbolEnum symbolEnum : enums){
            names[i++] = symbolEnum.getValue();
        }
        
        return names;
    }

    public MultiLangEnumBridge getName() {
		return name;
	}

	public String getValue() {
        return value;
    }
}

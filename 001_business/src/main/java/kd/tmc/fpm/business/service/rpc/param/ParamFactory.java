/*
 * Chooses the parameter form by substring: any string containing "className" anywhere becomes a
 * JsonParam, and any other string becomes a ClassNameParam.
 */
package kd.tmc.fpm.business.service.rpc.param;

public class ParamFactory {
    
    public static IParam getParam(String paramString) {
        if (paramString.contains(JsonParam.CLASS_NAME_KEY)) {
            return new JsonParam(paramString);
        }
        return new ClassNameParam(paramString);
    }
}

/*
 * Wraps a string-keyed parameter map for inspection queries and offers typed getters that fall
 * back to a default instead of failing: 0 for int and long, null for dates and untyped values.
 * addParam returns this so calls can be chained.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 检查查询参数
 */
public class InspectQueryParam {

    /**参数*/
    private Map<String, Object> params;

    public InspectQueryParam(){
        this(null);
    }

    /**
     * A null map is replaced by an empty one so the getters never hit a null map; a non-null map
     * is used directly, not copied.
     */
    public InspectQueryParam(Map<String, Object> params){
        this.params = params;
        if(Objects.isNull(this.params)) {
            this.params = new HashMap<>(16);
        }
    }

    /**
     * 添加参数
     * @param key
     * @param val
     * @return
     */
    public InspectQueryParam addParam(String key,Object val){

        // Keys or values that EmptyUtil judges empty are dropped silently, so a later get returns
        // its default instead of the empty value.
        if(EmptyUtil.isEmpty(key) || EmptyUtil.isEmpty(val)){
            return this;
        }

        params.put(key, val);

        return this;
    }


    /**
     * 获取字符串值
     * @param key
     * @return
     */
    public String getStringValue(String key) {
        return StringHelper.getStringValue(params.get(key));
    }

    /**
     * 获取Int 值
     * @param key
     * @return
     */
    public Integer getIntValue(String key) {
        if(EmptyUtil.isEmpty(key)){
            return 0;
        }

        Object o = params.get(key);
        if(EmptyUtil.isEmpty(o)){
            return 0;
        }

        if(o instanceof Integer){
            return  (Integer) o;
        }

        // Any other type is parsed from its toString: the string "42" gives 42, while "4.2" or
        // "abc" fail to parse and yield 0.
        try {
            return Integer.parseInt(o.toString());
        } catch (Exception e){
            return 0;
        }
    }


    /**
     * 获取Date值
     * @param key
     * @return
     */
    public Date getDateValue(String key) {
        if(EmptyUtil.isEmpty(key)){
            return null;
        }

        Object o = params.get(key);
        if(EmptyUtil.isEmpty(o)){
            return null;
        }

        if(o instanceof Date){
            return (Date) o;
        }

        // Only real Date objects are returned; a date given as a string yields null.
        return null;
    }

    /**
     * 获取Long值
     * @param key
     * @return
     */
    public Long getLongValue(String key) {
        if(EmptyUtil.isEmpty(key)){
            return 0L;
        }

        Object o = params.get(key);
        if(EmptyUtil.isEmpty(o)){
            return 0L;
        }

        if(o instanceof Long){
            return  (Long) o;
        }

        try {
            return Long.parseLong(o.toString());
        } catch (Exception e){
            return 0L;
        }
    }

    /**
     * 获取值
     * @param key
     * @return
     */
    public <T> T getValue(String key) {
        if(EmptyUtil.isEmpty(key)){
            return null;
        }

        // The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller
        // assigns the result, not here.
        return (T)params.get(key);
    }

}

/*
 * Gives each thread its own lazily made key-value map for passing values along a call path without
 * parameters. get() makes the instance on first use in a thread, and clear() empties it and
 * detaches it so the next get() on that thread starts fresh.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FpmContext implements Serializable {

    /**
     * create() also calls current.set, which withInitial would do anyway; the value is the same
     * object.
     */
    private static ThreadLocal<FpmContext> current = ThreadLocal.withInitial(FpmContext::create);

    private static FpmContext create(){
        FpmContext context = new FpmContext();
        current.set(context);
        return context;
    }

    public static FpmContext get() {
        return current.get();
    }

    private Map<String,Object> contextInfoMap = new HashMap<>();

    public Object get(String key){
       return this.contextInfoMap.get(key);
    }

    /**
     * Throws ClassCastException when the stored value is not a tClass; a missing key gives null.
     */
    public <T> T get(String key,Class<T> tClass){
       return tClass.cast(this.contextInfoMap.get(key));
    }


    public void put(String key,Object value){
        this.contextInfoMap.put(key,value);
    }

    public void remove(String key){
        this.contextInfoMap.remove(key);
    }

    /**
     * Call when a thread's work ends, because values otherwise stay with the thread and show up in
     * later work that runs on it.
     */
    public void clear(){
        this.contextInfoMap.clear();
        current.remove();
    }
}

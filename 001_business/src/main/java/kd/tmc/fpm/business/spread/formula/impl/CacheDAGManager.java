/*
 * Deprecated decorator that forwards graph operations to an inner DAGManager and keeps a
 * serialized copy of that graph in a page cache. The cache key is the creation time in
 * milliseconds, and the same key also names the page cache service. batchCacheHandle writes the
 * graph and commits it. rebuild reads the graph back once per instance and replaces the inner
 * manager when the cache holds data, and destroy deletes the entry. Because the inner manager and
 * the init flag are transient, a Java-deserialized instance has no graph until rebuild runs.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.serialize.DagManagerSerializer;
import kd.tmc.fpm.business.spread.formula.IDAGManager;

// 装饰器模式（用户无感知方式）
@Deprecated
public class CacheDAGManager<T> implements IDAGManager<T> {

    private transient IDAGManager<T> dagManager;
    private String serializeKey;
    private FpmPageCacheService cacheService;
    private transient boolean isInit;

    public CacheDAGManager() {
        this.dagManager = new DAGManager<>();
        this.serializeKey = System.currentTimeMillis() + "";
    }

    @Override
    public void put(DAGNode<T> node) {
        this.dagManager.put(node);
    }

    @Override
    public DAGNode<T> get(T val) {
        return this.dagManager.get(val);
    }

    @Override
    public boolean exist(T val) {
        return this.dagManager.exist(val);
    }

    @Override
    public Set<DAGNode<T>> getHeadSet() {
        return null;
    }

    @Override
    public Map<T, DAGNode<T>> getVertexMap() {
        return this.dagManager.getVertexMap();
    }

    @Override
    public Map<T, DAGNode<T>> getRevertMap() {
        return this.dagManager.getRevertMap();
    }

    @Override
    public List<DAGNode<T>> getOrderedList() {
        return this.dagManager.getOrderedList();
    }

    @Override
    public DAGNode<T> getByRevertMap(T val) {
        return dagManager.getByRevertMap(val);
    }

    @Override
    public void rebuild(Set<DAGNode<T>> headSet) {
        dagManager.rebuild(headSet);
    }

    /**
     * Skips the cache read once the instance is initialized unless forced. An empty cached string
     * leaves the current inner manager untouched but still marks the instance initialized.
     */
    public void rebuild(boolean isForce) {
        if (this.isInit && !isForce) {
            return;
        }
        String serializeJson = getCacheService().get(getCacheKey());

        if (EmptyUtil.isNotEmpty(serializeJson)) {
            DagManagerSerializer<T> objectDagManagerSerializer = new DagManagerSerializer<>();
            dagManager = objectDagManagerSerializer.deserialize(serializeJson);
        }

        this.isInit = true;
    }
    public void rebuild() {
        this.rebuild(false);
    }


    private String getCacheKey() {
        return this.serializeKey;
    }

    public void batchCacheHandle() {
        DagManagerSerializer<T> serializer = new DagManagerSerializer<>();
        // The cast needs the inner manager to be a DAGManager, or it throws ClassCastException.
        String cacheStr = serializer.serialize(((DAGManager) dagManager));
        this.getCacheService().put(this.getCacheKey(), cacheStr);
        this.getCacheService().batchCommit();
    }

    @Override
    public void destroy() {
        getCacheService().remove(getCacheKey());
    }

    public IDAGManager<T> getDagManager() {
        return dagManager;
    }

    public void setDagManager(IDAGManager<T> dagManager) {
        this.dagManager = dagManager;
    }

    public String getSerializeKey() {
        return serializeKey;
    }

    public void setSerializeKey(String serializeKey) {
        this.serializeKey = serializeKey;
    }

    private IFpmPageCacheService getCacheService() {
        // Created on first use with serializeKey, so setSerializeKey must be called before any
        // cache call to affect which service is used.
        this.cacheService = (this.cacheService == null) ? new FpmPageCacheService(this.serializeKey) : this.cacheService;
        return this.cacheService;
    }
}

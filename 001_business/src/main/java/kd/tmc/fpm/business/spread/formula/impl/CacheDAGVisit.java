/*
 * Graph visitor that passes every visit and lookup to an inner DAGVisit built from the given
 * manager, with helpers for a distributed cache shared by all instances. Cache keys take the form
 * serializeKey#bucket, where serializeKey is the creation time in milliseconds and the bucket
 * comes from the key's hash code. Each key produced is recorded in cacheKeySet so destroy can
 * remove them together.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

public class CacheDAGVisit<T> implements IDAGVisit<T>, Serializable {

    private IDAGVisit<T> dagVisit;
    private Set<String> cacheKeySet;
    /**
     * Static, so setCache swaps the region for every instance at once.
     */
    private static DistributeSessionlessCache cache;

    private String serializeKey;

    static {
        CacheFactory instance = CacheFactory.getCommonCacheFactory();
        cache = instance.getDistributeSessionlessCache("CacheDAGVisit");
    }

    /**
     * Leaves every field null, so the inner visitor and key set must be set through the setters
     * before use.
     */
    public CacheDAGVisit() {
    }

    public CacheDAGVisit(IDAGManager<T> dagManager) {
        this.dagVisit = new DAGVisit<>(dagManager);
        this.serializeKey = System.currentTimeMillis() + "";
        this.cacheKeySet = new HashSet<>();
        this.cacheVertexMap();
    }

    @Override
    public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
        this.dagVisit.addNodeVisitListener(listener);
    }

    @Override
    public void visitNode(DAGNode<T> startNode, boolean isFirstVisit) {
        this.dagVisit.visitNode(startNode, isFirstVisit);
    }

    @Override
    public void orderVisitNode(DAGNode<T> startNode) {
        this.dagVisit.orderVisitNode(startNode);
    }

    @Override
    public void orderVisitNode(DAGNode<T> startNode, boolean ignoreCurrentNode) {
        this.dagVisit.orderVisitNode(startNode, ignoreCurrentNode);
    }

    @Override
    public void visitAllNodes(boolean isFirstVisit) {
        this.dagVisit.visitAllNodes(isFirstVisit);
    }

    @Override
    public DAGNode<T> get(T val) {
        DAGNode<T> node = this.dagVisit.get(val);
        return node;
    }

    private void cacheVertexMap() {
    }

    private void addCacheField(Map.Entry<String, List<String>> next) {
        // Appends the entry's values to the list stored under its key, expiring after the page
        // cache timeout.
        this.cache.addList(next.getKey(), next.getValue().toArray(new String[0]), CacheKeyUtil.getPageCacheKeyTimeout());
    }

    private int getVertexMapIndex(T key) {
        // Java % keeps the sign, so buckets range from -9 to 9: hash 23 gives 3, and hash -23
        // gives -3.
        int hashCode = key.hashCode();
        return hashCode % 10;
    }

    private String getVertexMapCacheKey(T key) {
        int vertexMapIndex = this.getVertexMapIndex(key);
        // With serializeKey 1700 and bucket 3 this yields 1700#3; recording the key lets destroy
        // find it later.
        String currCacheKey = String.format("%s#%s", this.serializeKey, vertexMapIndex);
        this.cacheKeySet.add(currCacheKey);
        return currCacheKey;
    }

    public IDAGVisit<T> getDagVisit() {
        return dagVisit;
    }

    public void setDagVisit(IDAGVisit<T> dagVisit) {
        this.dagVisit = dagVisit;
    }

    public Set<String> getCacheKeySet() {
        return cacheKeySet;
    }

    public void setCacheKeySet(Set<String> cacheKeySet) {
        this.cacheKeySet = cacheKeySet;
    }

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    public static void setCache(DistributeSessionlessCache cache) {
        CacheDAGVisit.cache = cache;
    }

    public String getSerializeKey() {
        return serializeKey;
    }

    public void setSerializeKey(String serializeKey) {
        this.serializeKey = serializeKey;
    }

    @Override
    public void destroy() {
        this.cache.remove(this.cacheKeySet.toArray(new String[0]));
    }
}

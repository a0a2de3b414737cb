/*
 * Stores a report page's cells in the page cache so they can be read, edited and tracked between
 * requests. saveMeta or saveAll writes the layout and clears the previous cache. Reads then go
 * through getMeta and getBlock, which load lazily and keep what they load in memory. Edits go back
 * through updateCell or updateCellAndClearDirty. Those calls rewrite only the blocks they touch,
 * plus the dirty bit set. getDimensionInfo maps a cell position to dimension ids and member
 * values, using the dimension trees serialized into the metadata.
 */
package kd.tmc.fpm.business.cache.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.serialize.CacheBlockSerializer;
import kd.tmc.fpm.business.cache.serialize.DirtySetSerializer;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 单元格数据源：把报表页面的单元格按块存入页面缓存，并记录单元格的布局元数据、脏标记和待删除的数据id。
 * <p>
 * 单元格按线性序号 row * colLen + col 定位，每 BLOCK_SIZE 个序号为一块，块内无单元格的位置为 null。
 * 读取过的块保留在内存中，同一位置多次 getCell 得到同一个 CacheCell 对象；修改后调用 updateCell 写回缓存。
 */
public class CellDataSource {

    /**
     * 每个缓存块的单元格数
     */
    private static final int BLOCK_SIZE = 1024;

    /**
     * Cache keys. Each block has its own key: the block prefix plus the block index, so block 2 is
     * stored under the prefix followed by 2.
     */
    private static final String KEY_META = "celldata.meta";
    private static final String KEY_BLOCK = "celldata.block.";
    private static final String KEY_DIRTY = "celldata.dirty";
    private static final String KEY_DELETED = "celldata.deleted";

    /**
     * Backing page cache. Every persisted piece of state is read from and written back through it.
     */
    private IFpmPageCacheService cacheService;

    /**
     * 元数据，首次使用时从缓存加载
     */
    private CacheCellMeta meta;

    /**
     * 已加载的块，key 为块序号
     */
    private Map<Integer, CacheBlock> blockMap = new HashMap<>(16);

    /**
     * 脏单元格序号
     */
    private BitSet dirtySet;

    /**
     * 待删除的报表数据id
     */
    private List<Long> deletedDataIdList;

    /**
     * Nothing is loaded here; meta, blocks, dirty bits and deleted ids are each read from the
     * cache on first use.
     */
    public CellDataSource(IFpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * 缓存单元格元数据：布局（行列数、偏移、块数）、行列维度树及页面维度，原有的单元格、脏标记和删除记录一并清空
     *
     * @param cells     需要缓存的单元格
     * @param propList  单元格需要缓存的属性
     * @param calcModel 报表计算模型
     */
    public void saveMeta(List<Cell> cells, List<String> propList, ReportCalcModel calcModel) {
        // Must run before buildMeta: clear reads the old block count from the previous metadata to
        // remove the old block keys, and that count would be lost once meta is replaced.
        clear();
        this.meta = buildMeta(cells, propList, calcModel);
        cacheService.put(KEY_META, serializeMeta(meta));
        // Dirty bits and deleted ids start empty because clear has just removed their cache keys.
        this.dirtySet = new BitSet(meta.getDataCnt());
        this.deletedDataIdList = new ArrayList<>(0);
    }

    /**
     * 缓存单元格元数据及全部单元格；计算时已为脏数据的单元格记为脏单元格
     *
     * @param cells     需要缓存的单元格
     * @param propList  单元格需要缓存的属性（顺序即缓存中的存储顺序）
     * @param calcModel 报表计算模型
     */
    public void saveAll(List<Cell> cells, List<String> propList, ReportCalcModel calcModel) {
        saveMeta(cells, propList, calcModel);
        // Every block is created up front with all-null slots, so every in-range index has a slot
        // even where no cell exists. For example, a data count of 2500 gives blocks [0,1024),
        // [1024,2048) and [2048,2500), the last with 452 slots.
        for (int i = 0; i < meta.getBlockCnt(); i++) {
            CacheBlock block = new CacheBlock();
            block.setStart(i * BLOCK_SIZE);
            block.setEnd(Math.min((i + 1) * BLOCK_SIZE, meta.getDataCnt()));
            block.setCellList(new ArrayList<>(Collections.nCopies(block.getEnd() - block.getStart(), null)));
            blockMap.put(i, block);
        }
        for (Cell cell : cells) {
            if (cell == null) {
                continue;
            }
            // Cells are placed by position, not by their order in the list; a later cell at the
            // same row and column replaces an earlier one.
            int index = toIndex(cell.getRow(), cell.getCol());
            CacheCell cacheCell = new CacheCell();
            cacheCell.setRow(cell.getRow());
            cacheCell.setCol(cell.getCol());
            // 按属性顺序填充，单元格类型先于值设置
            for (String prop : propList) {
                CacheCell.setCellValue(cacheCell, prop, CacheCell.getCellValue(cell, prop));
            }
            // Integer division picks the block, for example index 1500 falls in block 1 at slot
            // 1500 - 1024 = 476.
            CacheBlock block = blockMap.get(index / BLOCK_SIZE);
            block.getCellList().set(index - block.getStart(), cacheCell);
            if (cell.isInitDirty()) {
                dirtySet.set(index);
            }
        }
        // All blocks are written, including those holding only nulls, so each block key exists in
        // the cache after a full save.
        for (CacheBlock block : blockMap.values()) {
            saveBlock(block);
        }
        saveDirtySet();
    }

    /**
     * @return 单元格元数据，未缓存过时抛出异常
     */
    public CacheCellMeta getMeta() {
        // Loaded once and then kept. An empty cache value means the page cache expired or nothing
        // was saved, and callers get a business exception asking to reopen the report.
        if (meta == null) {
            String metaStr = cacheService.get(KEY_META);
            if (EmptyUtil.isEmpty(metaStr)) {
                throw new KDBizException(ResManager.loadKDString("报表单元格缓存已失效，请重新打开报表。",
                        "CellDataSource_0", "tmc-fpm-business", new Object[0]));
            }
            meta = deserializeMeta(metaStr);
        }
        return meta;
    }

    /**
     * 获取指定位置的单元格
     *
     * @param row 行，0基
     * @param col 列，0基
     * @return 单元格，位置上没有缓存单元格时为 null
     */
    public CacheCell getCell(int row, int col) {
        CacheCellMeta cellMeta = getMeta();
        // The column bound matters because indexes are row-major: with colLen 10, position (0,12)
        // would otherwise compute index 12 and read the cell at (1,2).
        if (row < 0 || col < 0 || row > cellMeta.getMaxRow() || col > cellMeta.getMaxCol()) {
            return null;
        }
        int index = toIndex(row, col);
        // A block whose key is missing from the cache yields null rather than an exception.
        CacheBlock block = getBlock(index / BLOCK_SIZE);
        if (block == null) {
            return null;
        }
        // Returns the object held in blockMap, so changes to it are visible to later reads in this
        // instance before updateCell is called.
        return block.getCellList().get(index - block.getStart());
    }

    /**
     * @return 全部缓存单元格，按行、列顺序
     */
    public List<CacheCell> getAllCell() {
        CacheCellMeta cellMeta = getMeta();
        // Capacity uses the count of non-null cells recorded at save time.
        List<CacheCell> allCell = new ArrayList<>(cellMeta.getTotalCnt());
        for (int i = 0; i < cellMeta.getBlockCnt(); i++) {
            CacheBlock block = getBlock(i);
            if (block == null) {
                continue;
            }
            // Blocks are visited in index order and null slots are skipped, so the result is
            // row-major.
            block.getCellList().stream().filter(Objects::nonNull).forEach(allCell::add);
        }
        return allCell;
    }

    /**
     * 把修改后的单元格写回缓存，并标记为脏单元格
     */
    public void updateCell(List<CacheCell> cells) {
        // Dirty bits set here are saved together with the block.
        writeCells(cells, true);
    }

    /**
     * 把单元格写回缓存，并清除其脏标记（保存报表后调用）
     */
    public void updateCellAndClearDirty(List<CacheCell> cells) {
        // Same write path as updateCell, but the affected bits are cleared instead of set.
        writeCells(cells, false);
    }

    /**
     * @return 单元格是否被修改过（或计算时即为脏数据）
     */
    public boolean isDirty(CacheCell cell) {
        if (cell == null) {
            return false;
        }
        CacheCellMeta cellMeta = getMeta();
        // Same bound check as getCell; an out-of-range position is reported as clean rather than
        // reading another cell's bit.
        if (cell.getRow() > cellMeta.getMaxRow() || cell.getCol() > cellMeta.getMaxCol()) {
            return false;
        }
        return getDirtySet().get(toIndex(cell.getRow(), cell.getCol()));
    }

    /**
     * @return 待删除的报表数据id
     */
    public List<Long> getDeletedDataIdList() {
        // Loaded once; when no value is cached the list starts empty and stays in memory.
        if (deletedDataIdList == null) {
            String deletedStr = cacheService.get(KEY_DELETED);
            deletedDataIdList = new ArrayList<>(16);
            if (EmptyUtil.isNotEmpty(deletedStr)) {
                JSONArray idArr = JSON.parseArray(deletedStr);
                for (int i = 0; i < idArr.size(); i++) {
                    deletedDataIdList.add(idArr.getLong(i));
                }
            }
        }
        return deletedDataIdList;
    }

    /**
     * 追加待删除的报表数据id
     */
    public void addDeletedDataIdList(List<Long> dataIdList) {
        List<Long> deletedIds = getDeletedDataIdList();
        for (Long dataId : dataIdList) {
            // Nulls and ids already listed are skipped; the contains check is a linear scan of the
            // list.
            if (dataId != null && !deletedIds.contains(dataId)) {
                deletedIds.add(dataId);
            }
        }
        // The whole list is rewritten under one key on every call.
        cacheService.put(KEY_DELETED, JSON.toJSONString(deletedIds));
    }

    /**
     * 获取单元格所在行、列对应的维度信息（含页面维度）。
     * 有行列维度树时由树的位置决定；只有列维度树（明细表）时由本行的数据单元格提供维度成员。
     *
     * @param col 列
     * @param row 行
     * @return 维度信息
     */
    public DimensionInfoBean getDimensionInfo(int col, int row) {
        // Note that the column comes first in this signature, unlike getCell. Page dimensions are
        // collected first but appended last in both return paths.
        CacheCellMeta cellMeta = getMeta();
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        if (cellMeta.getPageCalcValList() != null) {
            for (ReportCalcVal reportCalcVal : cellMeta.getPageCalcValList()) {
                pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
                pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
            }
        }
        ReportCalcTree colTree = cellMeta.getColDimTree();
        ReportCalcTree rowTree = cellMeta.getRowDimTree();
        // With both trees, each tree resolves its own position after subtracting its offset, and
        // the result is ordered column, row, then page dimensions.
        if (colTree != null && rowTree != null) {
            DimensionInfoBean colDimList = colTree.getDimInfoByLocation(col, cellMeta.getColOffSet());
            DimensionInfoBean rowDimList = rowTree.getDimInfoByLocation(row, cellMeta.getRowOffSet());
            return DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
        }
        // Only a column tree without a row tree is handled below; a missing column tree is treated
        // as broken layout.
        if (colTree == null) {
            throw new KDBizException(ResManager.loadKDString("行列维信息异常", "CellDataSource_1", "tmc-fpm-business",
                    new Object[0]));
        }
        // 本行的数据单元格，按列索引
        Map<Integer, CacheCell> rowDataByColMap = new HashMap<>(16);
        // Scans every column of the row, which loads each block the row spans into memory.
        for (int c = 0; c <= cellMeta.getMaxCol(); c++) {
            CacheCell cell = getCell(row, c);
            if (cell != null) {
                rowDataByColMap.put(c, cell);
            }
        }
        DimensionInfoBean colDimList = new DimensionInfoBean();
        // Only leaves whose parent is absent or the root, or whose column span covers col, are
        // walked; other leaves are skipped.
        for (ReportCalcValTreeNode node : colTree.getLeafList()) {
            ReportCalcVal leafCalcVal = node.getCalcVal();
            if (!(node.getParent() == null || node.getParent() == colTree.getRoot()
                    || (leafCalcVal.getCol() <= col && leafCalcVal.getEndCol() >= col))) {
                continue;
            }
            // Walks from the leaf up to just below the root. Skip and remark nodes are passed
            // over, as are nodes with no cell in this row at their own column.
            while (node != null && node != colTree.getRoot()) {
                if (node.isSkipVal() || node.isRemark()) {
                    node = node.getParent();
                    continue;
                }
                ReportCalcVal calcVal = node.getCalcVal();
                Long dimensionId = calcVal.getDimensionId();
                CacheCell cell = rowDataByColMap.get(calcVal.getCol());
                if (Objects.isNull(cell)) {
                    node = node.getParent();
                    continue;
                }
                Object value = cell.getValue();
                boolean isDim = true;
                // 节点值不是维度id时为固定成员，仅在其跨列范围覆盖 col 时计入，并以成员值代替单元格值
                if (!Objects.equals(dimensionId, calcVal.getValue())) {
                    if (calcVal.getCol() <= col && calcVal.getEndCol() >= col) {
                        value = calcVal.getValue();
                    } else {
                        isDim = false;
                    }
                }
                // A node counts as a dimension either when its value equals its dimension id,
                // taking the member from the row's cell, or when it is a fixed member covering
                // col.
                if (isDim) {
                    colDimList.getDimensionIdList().add(dimensionId);
                    colDimList.getMemberIdList().add(value);
                }
                node = node.getParent();
            }
        }
        return DimensionInfoBean.concat(colDimList, pageDimInfoBean);
    }

    /**
     * Shared write path. The passed object replaces whatever occupies its slot, and each changed
     * block is saved once. The dirty set is saved whenever the list is non-empty, even if no cell
     * was written.
     */
    private void writeCells(List<CacheCell> cells, boolean dirty) {
        if (cells == null || cells.isEmpty()) {
            return;
        }
        CacheCellMeta cellMeta = getMeta();
        BitSet dirtyBits = getDirtySet();
        Set<CacheBlock> changedBlocks = new LinkedHashSet<>(8);
        for (CacheCell cell : cells) {
            // Out-of-range cells are ignored for the same index-wrapping reason as in getCell.
            if (cell == null || cell.getRow() > cellMeta.getMaxRow() || cell.getCol() > cellMeta.getMaxCol()) {
                continue;
            }
            int index = toIndex(cell.getRow(), cell.getCol());
            CacheBlock block = getBlock(index / BLOCK_SIZE);
            // A cell whose block is missing from the cache is dropped without being written.
            if (block == null) {
                continue;
            }
            block.getCellList().set(index - block.getStart(), cell);
            changedBlocks.add(block);
            dirtyBits.set(index, dirty);
        }
        for (CacheBlock block : changedBlocks) {
            saveBlock(block);
        }
        saveDirtySet();
    }

    /**
     * Row-major linear index: with colLen 10, row 3 and column 5 give 3 * 10 + 5 = 35.
     */
    private int toIndex(int row, int col) {
        return row * getMeta().getColLen() + col;
    }

    /**
     * Memory first, then the cache. A loaded block is kept in blockMap, so repeated calls return
     * the same cell objects. A missing key returns null and is not remembered, so the next call
     * queries the cache again.
     */
    private CacheBlock getBlock(int blockInx) {
        CacheBlock block = blockMap.get(blockInx);
        if (block != null) {
            return block;
        }
        String blockStr = cacheService.get(KEY_BLOCK + blockInx);
        if (EmptyUtil.isEmpty(blockStr)) {
            return null;
        }
        CacheCellMeta cellMeta = getMeta();
        block = new CacheBlockSerializer(cellMeta).deserialize(blockStr);
        List<CacheCell> cellList = block.getCellList();
        for (int i = 0; i < cellList.size(); i++) {
            CacheCell cell = cellList.get(i);
            if (cell == null) {
                continue;
            }
            // 位置不在缓存属性中，由序号还原
            int index = block.getStart() + i;
            // Inverse of toIndex: index 1037 with colLen 10 gives row 103 and column 7.
            cell.setRow(index / cellMeta.getColLen());
            cell.setCol(index % cellMeta.getColLen());
            normalizeIdProps(cell);
        }
        blockMap.put(blockInx, block);
        return block;
    }

    /**
     * 缓存 JSON 中较小的整数会还原为 Integer，数据id及溯源id统一还原为 Long
     */
    private void normalizeIdProps(CacheCell cell) {
        // For example, an id parsed back as Integer 5 becomes Long 5. Any source id entry that is
        // not a number becomes null, keeping the list length.
        Object dataId = cell.getPropValue(CacheCell.PROP_DATA_ID);
        if (dataId instanceof Number && !(dataId instanceof Long)) {
            cell.setPropValue(CacheCell.PROP_DATA_ID, ((Number) dataId).longValue());
        }
        Object sourceIds = cell.getPropValue(CacheCell.PROP_SOURCEIDLIST);
        if (sourceIds instanceof List) {
            List<Long> sourceIdList = new ArrayList<>(((List<?>) sourceIds).size());
            for (Object sourceId : (List<?>) sourceIds) {
                sourceIdList.add(sourceId instanceof Number ? ((Number) sourceId).longValue() : null);
            }
            cell.setPropValue(CacheCell.PROP_SOURCEIDLIST, sourceIdList);
        }
    }

    private void saveBlock(CacheBlock block) {
        // Block starts are multiples of BLOCK_SIZE, so start 2048 maps back to key index 2.
        int blockInx = block.getStart() / BLOCK_SIZE;
        cacheService.put(KEY_BLOCK + blockInx, new CacheBlockSerializer(getMeta()).serialize(block));
    }

    /**
     * A missing dirty key gives an empty set, so every cell reads as clean.
     */
    private BitSet getDirtySet() {
        if (dirtySet == null) {
            String dirtyStr = cacheService.get(KEY_DIRTY);
            dirtySet = EmptyUtil.isEmpty(dirtyStr) ? new BitSet() : new DirtySetSerializer().deserialize(dirtyStr);
        }
        return dirtySet;
    }

    private void saveDirtySet() {
        cacheService.put(KEY_DIRTY, new DirtySetSerializer().serialize(getDirtySet()));
    }

    /**
     * 清除上一次缓存的单元格块、脏标记及删除记录
     */
    private void clear() {
        // Old blocks are found through the in-memory meta if present, otherwise by reading only
        // blockCnt from the cached JSON. The meta key itself is not removed; saveMeta overwrites
        // it.
        int oldBlockCnt = 0;
        if (meta != null) {
            oldBlockCnt = meta.getBlockCnt();
        } else {
            String metaStr = cacheService.get(KEY_META);
            if (EmptyUtil.isNotEmpty(metaStr)) {
                oldBlockCnt = JSON.parseObject(metaStr).getIntValue("blockCnt");
            }
        }
        for (int i = 0; i < oldBlockCnt; i++) {
            cacheService.remove(KEY_BLOCK + i);
        }
        cacheService.remove(KEY_DIRTY);
        cacheService.remove(KEY_DELETED);
        blockMap.clear();
        meta = null;
        dirtySet = null;
        deletedDataIdList = null;
    }

    private CacheCellMeta buildMeta(List<Cell> cells, List<String> propList, ReportCalcModel calcModel) {
        CacheCellMeta cellMeta = new CacheCellMeta();
        cellMeta.setPropList(new ArrayList<>(propList));
        // Starting at -1 means a list with no cells gives rowLen and colLen of 0. A highest row of
        // 49 and highest column of 9 give rowLen 50 and colLen 10.
        int maxRow = -1;
        int maxCol = -1;
        int totalCnt = 0;
        for (Cell cell : cells) {
            if (cell == null) {
                continue;
            }
            maxRow = Math.max(maxRow, cell.getRow());
            maxCol = Math.max(maxCol, cell.getCol());
            totalCnt++;
        }
        cellMeta.setMaxRow(maxRow);
        cellMeta.setMaxCol(maxCol);
        // 序号按整张表（从第0行、第0列起）计算
        cellMeta.setRowLen(maxRow + 1);
        cellMeta.setColLen(maxCol + 1);
        cellMeta.setTotalCnt(totalCnt);
        // Ceiling division: 2500 slots give (2500 + 1023) / 1024 = 3 blocks, and 0 slots give 0
        // blocks.
        cellMeta.setBlockCnt((cellMeta.getDataCnt() + BLOCK_SIZE - 1) / BLOCK_SIZE);
        cellMeta.setColOffSet(calcModel.getColOffset());
        cellMeta.setRowOffSet(calcModel.getRowOffset());
        cellMeta.setColDimTree(calcModel.getColTree());
        cellMeta.setRowDimTree(calcModel.getRowTree());
        cellMeta.setPageCalcValList(calcModel.getPageDimValList() == null ? new ArrayList<>(0)
                : new ArrayList<>(calcModel.getPageDimValList()));
        // 各行有值的列
        Map<Integer, Set<Integer>> rowNonEmptyValMap = new TreeMap<>();
        for (Cell cell : cells) {
            if (cell != null && EmptyUtil.isNoEmpty(cell.getValue())) {
                rowNonEmptyValMap.computeIfAbsent(cell.getRow(), k -> new LinkedHashSet<>()).add(cell.getCol());
            }
        }
        cellMeta.setRowNonEmptyValMap(rowNonEmptyValMap);
        return cellMeta;
    }

    /* ---------------- 元数据序列化：维度树按先序展开为节点数组，父节点以下标引用 ---------------- */

    private String serializeMeta(CacheCellMeta cellMeta) {
        // Key names here must match deserializeMeta; clear also reads blockCnt by name.
        JSONObject metaObj = new JSONObject();
        metaObj.put("propList", cellMeta.getPropList());
        metaObj.put("colLen", cellMeta.getColLen());
        metaObj.put("rowLen", cellMeta.getRowLen());
        metaObj.put("colOffSet", cellMeta.getColOffSet());
        metaObj.put("rowOffSet", cellMeta.getRowOffSet());
        metaObj.put("maxCol", cellMeta.getMaxCol());
        metaObj.put("maxRow", cellMeta.getMaxRow());
        metaObj.put("blockCnt", cellMeta.getBlockCnt());
        metaObj.put("totalCnt", cellMeta.getTotalCnt());
        metaObj.put("colDimTree", serializeTree(cellMeta.getColDimTree()));
        metaObj.put("rowDimTree", serializeTree(cellMeta.getRowDimTree()));
        JSONArray pageArr = new JSONArray();
        for (ReportCalcVal pageCalcVal : cellMeta.getPageCalcValList()) {
            pageArr.add(serializeCalcVal(pageCalcVal));
        }
        metaObj.put("pageCalcValList", pageArr);
        JSONObject rowNonEmptyObj = new JSONObject();
        if (cellMeta.getRowNonEmptyValMap() != null) {
            // JSON object keys are strings, so row numbers are written as strings and parsed back
            // with Integer.valueOf.
            cellMeta.getRowNonEmptyValMap().forEach((row, cols) -> rowNonEmptyObj.put(String.valueOf(row), new ArrayList<>(cols)));
        }
        metaObj.put("rowNonEmptyValMap", rowNonEmptyObj);
        return metaObj.toJSONString();
    }

    private CacheCellMeta deserializeMeta(String metaStr) {
        JSONObject metaObj = JSON.parseObject(metaStr);
        CacheCellMeta cellMeta = new CacheCellMeta();
        cellMeta.setPropList(metaObj.getJSONArray("propList").toJavaList(String.class));
        cellMeta.setColLen(metaObj.getIntValue("colLen"));
        cellMeta.setRowLen(metaObj.getIntValue("rowLen"));
        cellMeta.setColOffSet(metaObj.getIntValue("colOffSet"));
        cellMeta.setRowOffSet(metaObj.getIntValue("rowOffSet"));
        cellMeta.setMaxCol(metaObj.getIntValue("maxCol"));
        cellMeta.setMaxRow(metaObj.getIntValue("maxRow"));
        cellMeta.setBlockCnt(metaObj.getIntValue("blockCnt"));
        cellMeta.setTotalCnt(metaObj.getIntValue("totalCnt"));
        cellMeta.setColDimTree(deserializeTree(metaObj.getJSONObject("colDimTree")));
        cellMeta.setRowDimTree(deserializeTree(metaObj.getJSONObject("rowDimTree")));
        JSONArray pageArr = metaObj.getJSONArray("pageCalcValList");
        List<ReportCalcVal> pageCalcValList = new ArrayList<>(pageArr.size());
        for (int i = 0; i < pageArr.size(); i++) {
            pageCalcValList.add(deserializeCalcVal(pageArr.getString(i)));
        }
        cellMeta.setPageCalcValList(pageCalcValList);
        Map<Integer, Set<Integer>> rowNonEmptyValMap = new TreeMap<>();
        JSONObject rowNonEmptyObj = metaObj.getJSONObject("rowNonEmptyValMap");
        if (rowNonEmptyObj != null) {
            for (String row : rowNonEmptyObj.keySet()) {
                rowNonEmptyValMap.put(Integer.valueOf(row),
                        new LinkedHashSet<>(rowNonEmptyObj.getJSONArray(row).toJavaList(Integer.class)));
            }
        }
        cellMeta.setRowNonEmptyValMap(rowNonEmptyValMap);
        return cellMeta;
    }

    /**
     * The root and all descendants are flattened into one array. Each node stores its parent's
     * array index, or -1 for the root. Leaves are stored as array indexes, and leaves not found
     * among the flattened nodes are dropped.
     */
    private JSONObject serializeTree(ReportCalcTree tree) {
        if (tree == null || tree.getRoot() == null) {
            return null;
        }
        List<ReportCalcValTreeNode> nodeList = new ArrayList<>(64);
        nodeList.add(tree.getRoot());
        nodeList.addAll(tree.getRoot().getAllChildren());
        // Identity map, so nodes are matched by reference even if two nodes compare equal.
        Map<ReportCalcValTreeNode, Integer> nodeIndexMap = new IdentityHashMap<>(nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {
            nodeIndexMap.put(nodeList.get(i), i);
        }
        JSONArray nodeArr = new JSONArray(nodeList.size());
        for (ReportCalcValTreeNode node : nodeList) {
            JSONObject nodeObj = new JSONObject();
            Integer parentInx = node.getParent() == null ? null : nodeIndexMap.get(node.getParent());
            nodeObj.put("p", parentInx == null ? -1 : parentInx);
            nodeObj.put("skip", node.isSkipVal());
            nodeObj.put("leafCnt", node.getLeafChildCnt());
            // Recorded so deserializeTree can recreate the virtual node subclass.
            nodeObj.put("virtual", node instanceof ReportCalcVirtualTreeNode);
            nodeObj.put("val", serializeCalcVal(node.getCalcVal()));
            nodeArr.add(nodeObj);
        }
        JSONObject treeObj = new JSONObject();
        treeObj.put("nodes", nodeArr);
        List<Integer> leafInxList = tree.getLeafList() == null ? new ArrayList<>(0) : tree.getLeafList().stream()
                .map(nodeIndexMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        treeObj.put("leaves", leafInxList);
        return treeObj;
    }

    /**
     * Rebuilds nodes in array order and attaches each to its parent by index. The node at index 0
     * becomes the root. Leaf indexes are mapped back to the rebuilt node objects.
     */
    private ReportCalcTree deserializeTree(JSONObject treeObj) {
        if (treeObj == null) {
            return null;
        }
        JSONArray nodeArr = treeObj.getJSONArray("nodes");
        List<ReportCalcValTreeNode> nodeList = new ArrayList<>(nodeArr.size());
        for (int i = 0; i < nodeArr.size(); i++) {
            JSONObject nodeObj = nodeArr.getJSONObject(i);
            ReportCalcValTreeNode node = nodeObj.getBooleanValue("virtual") ? new ReportCalcVirtualTreeNode()
                    : new ReportCalcValTreeNode();
            node.setCalcVal(deserializeCalcVal(nodeObj.getString("val")));
            node.setSkipVal(nodeObj.getBooleanValue("skip"));
            node.setLeafChildCnt(nodeObj.getIntValue("leafCnt"));
            nodeList.add(node);
            int parentInx = nodeObj.getIntValue("p");
            // 先序排列，父节点一定已还原
            if (parentInx >= 0) {
                nodeList.get(parentInx).addChild(node);
            }
        }
        ReportCalcTree tree = new ReportCalcTree(nodeList.get(0));
        List<ReportCalcValTreeNode> leafList = treeObj.getJSONArray("leaves").toJavaList(Integer.class).stream()
                .map(nodeList::get).collect(Collectors.toList());
        tree.setLeafList(leafList);
        return tree;
    }

    /**
     * 维度单元格的公式不参与缓存
     */
    private String serializeCalcVal(ReportCalcVal calcVal) {
        // A clone is changed so the formula on the model's own value stays intact.
        ReportCalcVal copy = calcVal.clone();
        copy.setFormula(null);
        return FpmSerializeUtil.serialize(copy);
    }

    private ReportCalcVal deserializeCalcVal(String calcValStr) {
        return FpmSerializeUtil.deserialize(calcValStr, ReportCalcVal.class);
    }
}

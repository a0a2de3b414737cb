/*
 * Turns a CacheBlock into the compact JSON array [start, end, cells] and back. Each cell becomes a
 * positional array of its property values, ordered by the meta's property list, so no property
 * names are stored. Deserializing maps each position back to the name at the same index, so both
 * sides must use the same meta.
 */
package kd.tmc.fpm.business.cache.serialize;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.cache.data.CacheBlock;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;

public class CacheBlockSerializer implements IFpmSerializer<CacheBlock> {

    /**
     * The order of the property list fixes each value's position inside a cell array; changing it
     * makes stored strings decode into the wrong properties.
     */
    private CacheCellMeta meta;

    public CacheBlockSerializer(CacheCellMeta meta) {
        this.meta = meta;
    }

    @Override
    public String serialize(CacheBlock object) {
        JSONArray jsonArray = new JSONArray(3);
        jsonArray.add(object.getStart());
        jsonArray.add(object.getEnd());

        JSONArray dataArr = new JSONArray(object.getCellList().size());
        jsonArray.add(dataArr);

        int propCnt = meta.getPropList().size();
        for (CacheCell cacheCell : object.getCellList()) {
            if (cacheCell != null) {
                JSONArray valueArr = new JSONArray(propCnt);
                for (String prop : meta.getPropList()) {
                    valueArr.add(cacheCell.getPropValue(prop));
                }
                dataArr.add(valueArr);
            } else {
                // A null cell stays a JSON null, so cell indexes line up after a round trip.
                dataArr.add(null);
            }
        }
        return jsonArray.toJSONString();
    }

    @Override
    public CacheBlock deserialize(String serializeStr) {
        CacheBlock block = new CacheBlock();
        JSONArray array = JSON.parseArray(serializeStr);
        if (array.size() != 3) {
            throw new IllegalArgumentException("SerializeStr parse error.");
        }
        block.setStart((Integer) array.get(0));
        block.setEnd((Integer) array.get(1));
        JSONArray dataArr = array.getJSONArray(2);

        List<CacheCell> cellList = new ArrayList<>(dataArr.size());
        block.setCellList(cellList);
        for (int i = 0; i < dataArr.size(); i++) {
            JSONArray data = dataArr.getJSONArray(i);
            if (data == null) {
                cellList.add(null);
            } else {
                CacheCell cell = new CacheCell();
                // j indexes the meta's property list, so a cell array longer than that list
                // throws. For example, props [a, b] and cell {a:1, b:"x"} give [1,"x"].
                for (int j = 0; j < data.size(); j++) {
                    String prop = meta.getPropList().get(j);
                    Object propVal = data.get(j);
                    cell.setPropValue(prop, propVal);
                }
                cellList.add(cell);
            }
        }
        return block;
    }
}

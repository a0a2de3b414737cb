/*
 * Converts a DimensionIndexTree to and from fastjson text.
 */
package kd.tmc.fpm.business.domain.model.index;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 索引树序列化
 */
public class IndexSerializer {

	/**
	 * WriteClassName records nested types so nodes deserialize as their own classes; the root name
	 * is omitted because deserialize names DimensionIndexTree itself.
	 */
	private static SerializerFeature[] FEATURES = {
			SerializerFeature.IgnoreNonFieldGetter,
			SerializerFeature.WriteClassName,
			SerializerFeature.NotWriteRootClassName
	};

	public static String serialize(DimensionIndexTree tree) {
		return JSON.toJSONString(tree, FEATURES);
	}

	public static DimensionIndexTree deserialize(String text) {
		return JSON.parseObject(text, DimensionIndexTree.class);
	}
}

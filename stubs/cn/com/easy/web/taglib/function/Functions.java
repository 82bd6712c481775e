package cn.com.easy.web.taglib.function;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * 替身(stub)：Easy 框架的页面函数，只含 JSON 转换，由 Jackson 完成。
 * 没有属性的对象(如任务参数中的 SqlRunner)写作 {}。
 */
public class Functions {

	private static final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	public static String java2json(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * JSON 转为 Map/List，格式错误时为 null
	 */
	public static Object json2java(String json) {
		try {
			return mapper.readValue(json, Object.class);
		} catch (IOException e) {
			return null;
		}
	}
}

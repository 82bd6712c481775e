/*
 * Contract for loading field formatting from task parameters, then reporting the field list and
 * each field's percent and decimal settings.
 */
package down.inf;

import java.util.List;
import java.util.Map;

public interface FieldFormatterServiceInf {

	/**
	 * 获取字段格式化信息
	 */
	public void init(Map<String, Object> downFileTaskParamMap);

	public List<String> getFieldList();

	public boolean isPercent(String fieldName);

	public boolean isDecimal(String fieldName);

	public int getDecimalNum(String fieldName);

}

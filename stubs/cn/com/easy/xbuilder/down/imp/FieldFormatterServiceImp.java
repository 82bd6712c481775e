package cn.com.easy.xbuilder.down.imp;

import down.inf.FieldFormatterServiceInf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身(stub)：报表系统(sysFlag 为 xbuilder)的列格式服务。
 * 格式取自请求参数 fieldFormat，如 RATE:percent:1;AMOUNT:decimal:2(字段:类型:小数位数)
 */
public class FieldFormatterServiceImp implements FieldFormatterServiceInf {

	private final Map<String, String[]> formats = new LinkedHashMap<String, String[]>();

	@Override
	public void init(Map<String, Object> downFileTaskParamMap) {
		for (String item : String.valueOf(downFileTaskParamMap.get("fieldFormat")).split(";")) {
			String[] attrs = item.split(":");
			if (attrs.length == 3) {
				formats.put(attrs[0], attrs);
			}
		}
	}

	@Override
	public List<String> getFieldList() {
		return new ArrayList<String>(formats.keySet());
	}

	@Override
	public boolean isPercent(String fieldName) {
		return "percent".equals(formats.get(fieldName)[1]);
	}

	@Override
	public boolean isDecimal(String fieldName) {
		return "decimal".equals(formats.get(fieldName)[1]);
	}

	@Override
	public int getDecimalNum(String fieldName) {
		return Integer.parseInt(formats.get(fieldName)[2]);
	}
}

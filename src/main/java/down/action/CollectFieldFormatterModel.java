/*
 * Builds per-column number-format rules for an export, keyed by a system flag. A static table maps
 * each flag to an implementation class name. The table holds two built-in entries plus entries
 * read from configuration. The public method loads and instantiates that class by reflection. The
 * private overload then asks the instance, after init, how each of its columns should be
 * formatted. Every failure path yields null rather than an exception, so callers must accept a
 * null map.
 */
package down.action;

import cn.com.easy.core.EasyContext;

import down.inf.FieldFormatterServiceInf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据系统标识，对应的字段是否需要格式化处理
 * */
public class CollectFieldFormatterModel {

    /**
     * Flag to fully qualified FieldFormatterServiceInf class name; filled once in the static block
     * and only read afterwards.
     */
    private static Map<String, String> sysFieldFormatterServiceClassMap = new HashMap<String, String>();

	public static final String DATA_TYPE_KEY = "dataType";
	public static final String DECIMAL_NUM_KEY = "decimalNum";

	public static final String DATA_TYPE_VALUE_COMMON = "common";
	public static final String DATA_TYPE_VALUE_PERCENT = "percent";
	public static final String DATA_TYPE_VALUE_DECIMAL = "decimal";

    static {
        sysFieldFormatterServiceClassMap.put("xbuilder", "cn.com.easy.xbuilder.down.imp.FieldFormatterServiceImp");
        sysFieldFormatterServiceClassMap.put("prismx", "prism.down.imp.FieldFormatterServiceImp");

        // String.valueOf turns a missing setting into the text "null", which is why that literal
        // is tested below.
        String downFieldFormatterImpClassStr = String.valueOf(EasyContext
                .getContext().get("DownFieldFormatterImpClassStr"));

        String[] downloadFieldFormatterImpClassStrItems = null;
        String[] downloadFieldFormatterImpClassStrItemAttrs = null;

        // 说明配置文件中没有额外配置
        if (downFieldFormatterImpClassStr.toLowerCase().trim().equals("null")
                || downFieldFormatterImpClassStr.trim().equals("")
        ) {

        } else {
            // Expected format is "flag,className;flag,className". A later entry with an existing
            // flag replaces the earlier class, built-ins included.
            downloadFieldFormatterImpClassStrItems = downFieldFormatterImpClassStr
                    .split(";");

            if (downloadFieldFormatterImpClassStrItems.length > 0) {
                for (String downloadFieldFormatterImpClassStrItem : downloadFieldFormatterImpClassStrItems
                ) {
                    downloadFieldFormatterImpClassStrItemAttrs = downloadFieldFormatterImpClassStrItem
                            .split(",");

                    // Items without exactly one comma, such as "a" or "a,b,c", are silently
                    // skipped.
                    if (downloadFieldFormatterImpClassStrItemAttrs.length == 2) {
                        sysFieldFormatterServiceClassMap.put(downloadFieldFormatterImpClassStrItemAttrs[0], downloadFieldFormatterImpClassStrItemAttrs[1]);
                    }
                }
            }
        }
    }

	public static Map<String, Object> getFieldFormatterMap(String sysFlag, Map<String, Object> paramMap) {
		Map<String, Object> resultMap = null;

		// An unknown flag gives get() null, and String.valueOf turns that into "null"; both that
		// and a blank value end the lookup with null.
		if (String.valueOf(sysFieldFormatterServiceClassMap.get(sysFlag))
				.toLowerCase().trim().equals("null")
				|| String.valueOf(
				sysFieldFormatterServiceClassMap.get(sysFlag))
				.trim().equals("")) {
			return resultMap;
		}

		String sysFieldFormatterServiceClassUrl = String.valueOf(
				sysFieldFormatterServiceClassMap.get(sysFlag)).trim();

		Class sysFieldFormatterServiceClass = null;
		try {
			// The class is loaded anew on every call; only its name is cached.
			sysFieldFormatterServiceClass = Class
					.forName(sysFieldFormatterServiceClassUrl);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.err.println(CollectFieldFormatterModel.class.getName()
					+ ".getFieldFormatterMap方法：反射类"
					+ sysFieldFormatterServiceClassUrl + "反败");

			sysFieldFormatterServiceClass = null;
		}

		if (sysFieldFormatterServiceClass == null) {
			return resultMap;
		}

		FieldFormatterServiceInf fieldFormatterService = null;

		try {
			fieldFormatterService = (FieldFormatterServiceInf) sysFieldFormatterServiceClass
					.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
			System.err.println(CollectFieldFormatterModel.class.getName()
					+ ".getFieldFormatterMap方法：获取类"
					+ sysFieldFormatterServiceClassUrl + "实例反败");

			fieldFormatterService = null;
		}

		// A failed instantiation leaves the service null, which the overload below turns into a
		// null result.
		resultMap = getFieldFormatterMap(fieldFormatterService, paramMap);

		return resultMap;
	}

	private static Map<String, Object> getFieldFormatterMap(FieldFormatterServiceInf fieldFormatterService, Map<String, Object> paramMap) {
		Map<String, Object> resultMap = null;

		if (fieldFormatterService == null) {
			return resultMap;
		}

		try {
			// init must run before getFieldList, since the field list may depend on the parameters
			// passed in.
			fieldFormatterService.init(paramMap);
			List<String> fieldList = fieldFormatterService.getFieldList();

			// A null or empty field list yields null, not an empty map.
			if (fieldList != null && fieldList.size() > 0) {
				resultMap = new HashMap();

				for (String tempFieldStr : fieldList) {
					Map<String, Object> tempFieldFormatterMap = new HashMap();
					// Percent is tested before decimal, so a field matching both is treated as
					// percent. For example, a field "rate" with two decimals maps to
					// {dataType=percent, decimalNum=2}; a plain field maps to {dataType=common}.
					if (fieldFormatterService.isPercent(tempFieldStr)) {
						tempFieldFormatterMap.put(DATA_TYPE_KEY, DATA_TYPE_VALUE_PERCENT);
						tempFieldFormatterMap.put(DECIMAL_NUM_KEY, fieldFormatterService.getDecimalNum(tempFieldStr));
					} else if (fieldFormatterService
							.isDecimal(tempFieldStr)) {
						tempFieldFormatterMap.put(DATA_TYPE_KEY, DATA_TYPE_VALUE_DECIMAL);
						tempFieldFormatterMap.put(DECIMAL_NUM_KEY, fieldFormatterService.getDecimalNum(tempFieldStr));
					} else {
						tempFieldFormatterMap.put(DATA_TYPE_KEY, DATA_TYPE_VALUE_COMMON);
					}

					resultMap.put(tempFieldStr, tempFieldFormatterMap);
				}

				System.out.println("resultMap:" + resultMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(CollectFieldFormatterModel.class.getName()
					+ ".getFieldFormatterMap方法：生成所有列的格式化键值对时错误");
			// Any exception from the service discards the partially built map.
			resultMap = null;
		}

		return resultMap;
	}
}

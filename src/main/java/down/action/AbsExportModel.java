/*
 * Declares the hook that turns an export parameter map into a node id string.
 */
package down.action;

import java.util.Map;

/**
 * 自定义返回任务id
 * */
public abstract class AbsExportModel {

	protected abstract String queryWeightTable(Map<String, Object> p_map);

}

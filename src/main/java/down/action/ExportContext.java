/*
 * Holds an AbsExportModel and delegates node-id selection to it. The name constructor resolves a
 * registered component, prefers a fresh instance of its class and otherwise reuses the shared
 * component.
 */
package down.action;

import cn.com.easy.core.EasyContext;

import java.util.Map;

/**
 * 扩展自定义权重表
 * 
 */
public class ExportContext {

	AbsExportModel model = null;

	public ExportContext(AbsExportModel _model) {
		model = _model;
	}

	public ExportContext(String name) {
		AbsExportModel component = (AbsExportModel) EasyContext.getContext()
				.getComponent(name);
		try {
			// A fresh instance keeps per-export state off the shared component. This needs a
			// public no-arg constructor; without one the shared component is used.
			model = component.getClass().newInstance();
		} catch (Exception e) {
			model = component;
			e.printStackTrace();
		}
	}

	/**
	 * 根据不同数据库pageBlockSql类型，自定义获取多节点导出的节点id
	 * 如果不能，需要扩展weightTable类实现queryWeightTable方法
	 */
	public String exec(Map<String, Object> p_map) {
		return model.queryWeightTable(p_map);
	}
}

package cn.com.easy.core;

import cn.com.easy.annotation.Component;
import cn.com.easy.annotation.Controller;
import cn.com.easy.core.sql.SqlRunner;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 替身(stub)：Easy 框架的宿主部分，webapp 启动时：读取设置 easy.properties 放入 EasyContext
 * 和 ServletContext，创建 @Component(按名称，默认类名)/@Controller 对象，给每个 SqlRunner 字段
 * 一个 SqlRunner，再调用组件的 init()。
 */
public class EasyListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		EasyContext context = EasyContext.getContext();
		context.servletContext = event.getServletContext();
		try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/easy.properties"), "UTF-8")) {
			Properties settings = new Properties();
			settings.load(reader);
			for (String key : settings.stringPropertyNames()) {
				context.settings.put(key, settings.getProperty(key));
				context.servletContext.setAttribute(key, settings.getProperty(key));
			}
			List<Object> objects = new ArrayList<Object>();
			File root = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			for (String className : classNames(root, "")) {
				Class<?> cls = Class.forName(className, false, getClass().getClassLoader());
				Component component = cls.getAnnotation(Component.class);
				if (component != null || cls.isAnnotationPresent(Controller.class)) {
					Object object = cls.newInstance();
					String name = component == null || component.value().isEmpty() ? cls.getSimpleName() : component.value();
					context.components.put(name, object);
					objects.add(object);
				}
			}
			for (Object object : objects) {
				for (Field field : object.getClass().getDeclaredFields()) {
					field.setAccessible(true);
					if (field.getType() == SqlRunner.class && field.get(object) == null) {
						field.set(object, new SqlRunner());
					}
				}
			}
			for (Object object : objects) {
				try {
					object.getClass().getMethod("init").invoke(object);
				} catch (NoSuchMethodException e) {
					// 没有 init() 的组件
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// Jetty 9.4 的 servlet 3.1 接口没有默认实现
	}

	// 目录下所有类名
	private List<String> classNames(File dir, String packageName) {
		List<String> names = new ArrayList<String>();
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				names.addAll(classNames(file, packageName + file.getName() + "."));
			} else if (file.getName().endsWith(".class")) {
				names.add(packageName + file.getName().replace(".class", ""));
			}
		}
		return names;
	}
}

// Stand-in for the XMPP host's API (see README): loads each plug-in from its folder (plugin.xml, lib/*.jar)
// as the host does, and answers the plug-in's name and description from its plugin.xml.
package org.jivesoftware.openfire.container;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class PluginManager {
	private final Map<String, Plugin> plugins = new ConcurrentHashMap<String, Plugin>();
	private final Map<Plugin, Document> descriptors = new ConcurrentHashMap<Plugin, Document>();

	/** Creates the class plugin.xml names, with the jars under lib/, and starts it. */
	public Plugin loadPlugin(File pluginDirectory) throws Exception {
		Document xml = new SAXReader().read(new File(pluginDirectory, "plugin.xml"));
		List<URL> jars = new ArrayList<URL>();
		File[] files = new File(pluginDirectory, "lib").listFiles();
		if (files != null) {
			for (File jar : files) {
				if (jar.getName().endsWith(".jar")) {
					jars.add(jar.toURI().toURL());
				}
			}
		}
		ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), getClass().getClassLoader());
		Plugin plugin = (Plugin) loader.loadClass(xml.getRootElement().elementTextTrim("class"))
				.getDeclaredConstructor().newInstance();
		plugins.put(pluginDirectory.getName(), plugin);
		descriptors.put(plugin, xml);
		plugin.initializePlugin(this, pluginDirectory);
		return plugin;
	}

	/** Stops every plug-in, as the host does when it shuts down. */
	public void shutdown() {
		for (Plugin plugin : plugins.values()) {
			plugin.destroyPlugin();
		}
		plugins.clear();
		descriptors.clear();
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public String getName(Plugin plugin) {
		return descriptors.get(plugin).getRootElement().elementTextTrim("name");
	}

	public String getDescription(Plugin plugin) {
		return descriptors.get(plugin).getRootElement().elementTextTrim("description");
	}
}

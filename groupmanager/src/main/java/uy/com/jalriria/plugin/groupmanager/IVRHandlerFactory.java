/*
 * Builds an IVRHandler for a fixed port that shares the menu map and the plugin. The arguments are
 * ignored, and each handler keeps its own context, starting at "init".
 */
package uy.com.jalriria.plugin.groupmanager;

import java.util.Map;
import java.util.regex.Pattern;

public class IVRHandlerFactory implements HandlerFactory {
	private Map<String, PatternMap<Pattern, PatternAction>> ivr;
	private String port;
	private GroupManagerPlugin plugin;
	
	public IVRHandlerFactory(String port, 
			Map<String, PatternMap<Pattern, PatternAction>> ivr, GroupManagerPlugin plugin) {
		this.port = port;
		this.ivr = ivr;
		this.plugin = plugin;
	}
	
	public Map<String, PatternMap<Pattern, PatternAction>> getMap() {
		return ivr;
	}

	@Override
	public Handler createHandler(String... ignore) {
		return new IVRHandler(port, ivr, plugin);
	}

}

// Stand-in for the XMPP host's API (see README): only the members the plug-in calls.
package org.jivesoftware.openfire.container;

import java.io.File;

public interface Plugin {
	void initializePlugin(PluginManager manager, File pluginDirectory);

	void destroyPlugin();
}

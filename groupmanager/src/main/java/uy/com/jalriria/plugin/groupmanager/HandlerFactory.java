/*
 * Contract for building a Handler from variable string arguments, whose meaning each
 * implementation decides.
 */
package uy.com.jalriria.plugin.groupmanager;

public interface HandlerFactory {

	public Handler createHandler(String ...args);
	
}

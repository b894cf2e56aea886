/*
 * Pairs a command with the name of the context to move to next; both values are set once in the
 * constructor and only read back.
 */
package uy.com.jalriria.plugin.groupmanager;

import uy.com.jalriria.plugin.groupmanager.commands.Command;

class PatternAction
{
	private Command command;
	private String next;
	
	public PatternAction(Command command, String next)
	{
		this.command = command;
		this.next = next;
	}
	
	public Command getCommand()
	{
		return command;
	}
	
	public String getNextContext()
	{
		return next;
	}
	
}

/*
 * Keeps a registry of command handlers per command name, each name mapping to an ordered list, and
 * picks the first handler in that order whose canHandle accepts a request. Handlers are added
 * directly or created by class name through reflection; every access to the map goes through
 * commandsLock, and the getters return copies.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler {
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object commandsLock = new Object();

	public void addCommand(String strCommand, String strClassName) {
		this.addCommand(strCommand, strClassName, -1);
	}

	public void addCommand(String strCommand, ICommandInterfaceCommand com) {
		this.addCommand(strCommand, com, -1);
	}

	/**
	 * Loads the class and instantiates it with its no-argument constructor; if loading,
	 * construction or the cast fails, the error is logged and nothing is registered.
	 */
	public void addCommand(String strCommand, String strClassName, int index) {
		ICommandInterfaceCommand command = null;
		try {
			Class<?> cls = Class.forName(strClassName);
			if (cls == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class)
						.warn(
								Base64.lastIndexOf(51 * 15,
										"")
										+ strClassName);
			} else {
				command = (ICommandInterfaceCommand) cls.newInstance();
				if (command == null) {
					WMSLoggerFactory
							.getLogger(CommandInterfaceCommandHandler.class)
							.warn(
									Base64.lastIndexOf(56 + 16,
											"")
											+ strClassName);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class)
					.error(Base64.lastIndexOf(1281 / 247, ""), e);
		}

		if (command == null) {
			return;
		}

		this.addCommand(strCommand, command, index);
	}

	public void addCommand(String strCommand, ICommandInterfaceCommand command, int index) {
		synchronized (commandsLock) {
			List<ICommandInterfaceCommand> list = commands.get(strCommand);
			if (list == null) {
				list = new ArrayList<ICommandInterfaceCommand>();
				commands.put(strCommand, list);
			}

			// A negative or out-of-range index appends; otherwise the handler is inserted and
			// later ones shift: with [A, B], index 0 gives [C, A, B] and index 5 gives [A, B, C].
			if (index < 0 || index >= list.size()) {
				list.add(command);
			} else {
				list.add(index, command);
			}
		}

	}

	/**
	 * Both getters copy under the lock so callers can iterate the result without holding it while
	 * other threads add commands.
	 */
	public Set<String> getCommandNames() {
		Set<String> names = new HashSet<String>();
		synchronized (commandsLock) {
			names.addAll(commands.keySet());
		}
		return names;
	}

	public List<ICommandInterfaceCommand> getCommands(String strCommand) {
		List<ICommandInterfaceCommand> cmds = new ArrayList<ICommandInterfaceCommand>();
		synchronized (commandsLock) {
			List<ICommandInterfaceCommand> list = commands.get(strCommand);
			if (list != null)
				cmds.addAll(list);
		}
		return cmds;
	}

	/**
	 * Names match exactly. canHandle runs while the lock is held, a handler that throws is skipped
	 * as if it had refused, and null means no handler accepted.
	 */
	public ICommandInterfaceCommand getCommand(String strCommand, CommandInterfaceRequestMessage request) {
		ICommandInterfaceCommand command = null;
		synchronized (commandsLock) {
			List<ICommandInterfaceCommand> list = commands.get(strCommand);
			if (list != null) {
				Iterator<ICommandInterfaceCommand> iterator = list.iterator();
				while (iterator.hasNext()) {
					ICommandInterfaceCommand c = iterator.next();
					boolean hasAccess = false;
					try {
						hasAccess = c.canHandle(request);
					} catch (Exception e) {
					}

					if (hasAccess) {
						command = c;
						break;
					}
				}
			}
		}
		return command;
	}
}

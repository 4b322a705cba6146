package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The module side of an RTMP call: the functions the modules of an application instance offer, by name, in load
 * order. ModuleUtils.addModuleToApp's check of a method's return type is a hidden string, so the test adds the
 * functions as it would have.
 */
public class ModuleFunctionsTest
{
	static List<String> calls = new ArrayList<String>();

	public static class FirstModule extends ModuleBase
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("first:" + params.getString(0));
		}
	}

	public static class SecondModule extends ModuleBase
	{
		static ModuleFunctions functions = null;

		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("second:" + params.getString(0));
			functions.invokePrevious("echo", this, client, function, params);
		}
	}

	private static void addModule(ModuleFunctions functions, Object module) throws Exception
	{
		functions.add("echo", new ModuleFunction(module.getClass(), module.getClass().getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class), "echo", module));
	}

	@Test
	public void callsReachTheLastModuleAndItsPredecessors() throws Exception
	{
		ModuleFunctions functions = new ModuleFunctions();
		SecondModule.functions = functions;
		FirstModule first = new FirstModule();
		addModule(functions, first);
		addModule(functions, new SecondModule());

		AMFDataList params = new AMFDataList();
		params.add("echo");
		assertTrue(functions.invoke("echo", null, null, params));
		assertEquals(List.of("second:echo", "first:echo"), calls);
		assertFalse(functions.invokePrevious("echo", first, null, null, params)); // the first has none before it
		assertFalse(functions.invoke("nosuch", null, null, params));
		assertEquals(1, functions.size());
	}
}

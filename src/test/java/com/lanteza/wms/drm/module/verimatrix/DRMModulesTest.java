package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import standin.drm.KeyServerStandIn;

/**
 * The DRM modules are loaded into an application instance by class name (ModuleUtils.addModuleToApp); there the
 * names of the module methods it looks for are hidden, so the test makes the module by class name as it would have,
 * and each stops at its licence check, which no build here passes. Behind them, a key fetch: the key server URLs the
 * modules build are hidden strings, so the test sends the Verimatrix key request to a key-server stand-in itself.
 */
public class DRMModulesTest
{
	@Test
	public void modulesMadeByClassNameStopAtTheirLicenceCheck() throws Exception
	{
		for (Class<?> moduleClass : new Class<?>[] {ModuleDRMBuyDRM.class, ModuleDRMEZDRM.class, ModuleDRMVerimatrix.class})
		{
			try
			{
				Class.forName(moduleClass.getName()).getDeclaredConstructor().newInstance();
				fail(moduleClass.getName());
			}
			catch (InvocationTargetException e)
			{
				// the check throws a LicensingException, or fails first forming its message (a hidden string)
				assertTrue(e.getCause() instanceof LicensingException || e.getCause().getStackTrace()[1].getClassName().equals(RTMPRequestAdapter.class.getName()));
			}
		}
	}

	@Test
	public void keyRequestGetsTheResourcesKeyAndNothingOnAnError() throws Exception
	{
		KeyServerStandIn keyServer = new KeyServerStandIn();
		try
		{
			VerimatrixUtils.HTTPInternalResponse response = VerimatrixUtils.httpRequest(keyServer.getURL() + "/stream1/2", "GET", 2000, null, null, 1048576);
			assertEquals(200, response.statusCode);
			assertEquals(16, response.body.length);
			assertArrayEquals(response.body, VerimatrixUtils.httpRequest(keyServer.getURL() + "/stream1/2", "GET", 2000, null, null, 1048576).body);

			response = VerimatrixUtils.httpRequest(keyServer.getURL() + "/", "GET", 2000, null, null, 1048576);
			assertEquals(404, response.statusCode);
			assertEquals(0, response.body.length);
		}
		finally
		{
			keyServer.stop();
		}
	}
}

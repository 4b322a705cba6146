package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import com.lanteza.wms.drm.module.buydrm.BuyDRMStreamNameMapFile;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keyResponseValueIsTakenFromItsOwnElementOnly()
	{
		// the BuyDRM response's tag names are hidden, so the test names its own
		StringBuilder body = new StringBuilder("<Resp><KeyId> 0A1B </KeyId><Empty/><ContentKey>c2Vj</ContentKey></Resp>");
		assertEquals("0A1B", BuyDRMUtils.fastGetXMLValue(body, "<KeyId", "</KeyId>", ">", "<"));
		assertNull(BuyDRMUtils.fastGetXMLValue(body, "<Empty", "/>", ">", "<"));
		assertNull(BuyDRMUtils.fastGetXMLValue(body, "<Checksum", "</Checksum>", ">", "<"));
	}

	@Test
	public void mapFilesAreReadAgainOnlyWhenTheyChange() throws Exception
	{
		// the lines themselves are all skipped (their comment marker and separators are hidden); what is left is when a file is read again
		File file = folder.newFile("map.txt");
		Files.writeString(file.toPath(), "a\n");
		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(file.getPath());
		mapper.loadMapFile();
		assertFalse(mapper.mapFileChanged());
		Files.writeString(file.toPath(), "ab\n");
		assertTrue(mapper.mapFileChanged());
		mapper.loadMapFile();
		assertFalse(mapper.mapFileChanged());

		// the BuyDRM map file looks for a change at most once every two seconds
		BuyDRMStreamNameMapFile mapFile = new BuyDRMStreamNameMapFile(file);
		assertFalse(new BuyDRMStreamNameMapFile(file).needReload());
		Files.writeString(file.toPath(), "abc\n");
		assertTrue(mapFile.needReload());
		assertFalse(mapFile.needReload());

		file.delete();
		assertFalse(mapper.mapFileChanged());
	}

	@Test
	public void preFetchKeepsACachedKeyFreshAndQueuesAMissingKeyOnce()
	{
		int type = VerimatrixResource.RESOURCE_TYPE_CUPERTINO;
		VerimatrixPreFetchRunner runner = new VerimatrixPreFetchRunner();
		runner.setTrimTimeout(5000);
		VerimatrixResource cached = new VerimatrixResource("stream1", 2, "session1", type);
		cached.lastAccessTime = System.currentTimeMillis() - 10000;
		runner.resourceList.put(cached.getPositionId(), cached);
		runner.preFetchKey("stream1", 2, "session1", type);
		assertFalse(runner.isWorkWaiting());
		runner.trim();
		assertSame(cached, runner.resourceList.get(cached.getPositionId()));

		// inactive, so that no fetch starts (a fetch asks the module, which stops at its licence check)
		runner.deactivate();
		runner.preFetchKey("stream1", 3, "session1", type);
		runner.preFetchKey("stream1", 3, "session1", type);
		assertEquals(1, runner.fetchQueue.size());
	}

	@Test
	public void pingerEndsWhenStopped() throws Exception
	{
		VerimatrixPinger pinger = new VerimatrixPinger();
		pinger.setInterval(10);
		pinger.start();
		pinger.doStop();
		pinger.join(2000);
		assertFalse(pinger.isAlive());
	}
}

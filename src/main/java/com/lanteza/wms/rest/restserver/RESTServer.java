/*
 * A Restlet Component that, when its RESTConfig is enabled, binds one HTTP or HTTPS connector on
 * the configured port and optional address and mounts a ResetletApplication on the default host.
 * The constructor swaps the Restlet engine's registered server helpers for the Simple HTTP and
 * HTTPS helpers and puts the Jackson converter first. It loads a RESTConfig itself only when none
 * is passed in. start() keeps retrying the bind every five seconds while the port is taken, then
 * logs the active settings and calls VHostsConfig.initApplicationInfoCache. A daemon thread then
 * makes one REST call to this server with credentials taken from the users config.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component {
	/**
	 * Static and reassigned by every constructor, so all instances log through the logger fetched
	 * last.
	 */
	static Logger logger = null;

	protected ResetletApplication restApp;
	protected RESTConfig restConfig;
	/**
	 * When true, a successful start() launches the background preload thread; being protected,
	 * subclasses can turn it off before calling start().
	 */
	protected boolean preloadREST = true;

	public RESTServer(String wowzaBasePath) {
		this(wowzaBasePath, null);
	}

	public RESTServer(String wowzaBasePath, RESTConfig restConfig) {
		
		this.restConfig = restConfig;

		logger = WMSRestLogger.getLogger();

		// The engine is a process-wide singleton, so clearing its server list affects every
		// component in the JVM. Inserting both helpers at index 0 leaves the HTTPS helper first
		// and the HTTP helper second.
		List serverList = Engine.getInstance().getRegisteredServers();
		serverList.clear();

		serverList.add(0, new HttpServerHelper(null));
		serverList.add(0, new HttpsServerHelper(null));

		// Index 0 puts Jackson ahead of every converter already registered, so it is tried first.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// ConfigBase.wowzaBasePath is static and is set before the new RESTConfig is built and
		// loaded.
		if (this.restConfig == null) {

			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");

			if (!ConfigBase.wowzaBasePath.endsWith("")) {
				ConfigBase.wowzaBasePath += "";
			}

			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// With the REST server disabled, no connector is added and restApp stays null, so
		// reloadAuthentication needs this branch to have run.
		if (this.restConfig.isEnable()) {

			Server server = null;

			if (this.restConfig.isSslEnable()) {
				server = this.getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				
				// The TLS settings are stored as parameters of this connector's context, which the
				// HTTPS server helper reads when the connector starts.
				Series<Parameter> sslConfig = server.getContext().getParameters();
				sslConfig.add(Utils.replace("", 29+39), "");

				// Environment variable references in the configured keystore path are expanded
				// before use.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				sslConfig.add(Severity.endsWith(-9- -23, ""), keyStorePath);

				sslConfig.add(Severity.endsWith(-36- -20, ""), this.restConfig.getSslKeyStorePassword());
				sslConfig.add(Utils.replace("", 39*55), this.restConfig.getSslKeyStoreType());
				sslConfig.add(Utils.replace("", 43*25), this.restConfig.getSslKeyStorePassword());
				sslConfig.add(Utils.replace("", 33*35), this.restConfig.getSslAlgorithm());
				sslConfig.add(Severity.endsWith(15-10, ""), this.restConfig.getSslProtocol());
				// Cipher suites are joined with single spaces and trimmed; when the list is null
				// or empty the parameter is left unset.
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty()) {
					String sslCipherSuites = "";
					for (String sslCipherSuite : this.restConfig.getSslCipherSuites()) {
						sslCipherSuites += sslCipherSuite + " ";
					}
					sslConfig.add(Severity.endsWith(57*13, ""), sslCipherSuites.trim());
				}
				// Protocols are joined the same way but not trimmed, so ["TLSv1.2", "TLSv1.3"]
				// yields "TLSv1.2 TLSv1.3 " with a trailing space.
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty()) {
					String sslprotocols = "";
					for (String sslprotocol : this.restConfig.getSslprotocols()) {
						sslprotocols += sslprotocol + " ";
					}
					sslConfig.add(Utils.replace("", 428/118), sslprotocols);
				}
			} else {
				server = this.getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}

			// A configured address is applied only when it is set; otherwise the connector keeps
			// its default address.
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")) {
				server.setAddress(this.restConfig.getIpAddress());
			}

			// Protected factory hook, so a subclass can supply its own application.
			restApp = createResetletApplication(this.restConfig);
			this.getDefaultHost().attach("", restApp);
		}
	}

	protected ResetletApplication createResetletApplication(RESTConfig restConfig) {
		return new ResetletApplication(restConfig);
	}

	/**
	 * Holds this object's monitor for the whole retry loop, so other synchronized calls on the
	 * server block until the bind succeeds.
	 */
	public synchronized void start() throws Exception {

		boolean started = false;

		if(restConfig.enable) {

			while (!started) {

				// Used only in the log messages below; when unset, a fallback text is logged
				// instead.
				String ipAddress = restConfig.ipAddress;
				if (ipAddress == null || ipAddress.equals(""))
					ipAddress = Utils.replace("", 1163/214);
				
				try {
					logger.info(Severity.endsWith(96-8, "") + ipAddress + Severity.endsWith(557/132, "") + restConfig.port + "");

					super.start();

					logger.info(Severity.endsWith(63-46, "") + ipAddress + Severity.endsWith(-54-6, "") + restConfig.port + "");

					started = true;
					
					logger.info(Severity.endsWith(253/56, ""));
					
					// Runs on a daemon thread so start() returns without waiting and the thread
					// never keeps the JVM alive.
					if (preloadREST) {
						Thread preloadThread = new Thread(new Runnable() {

							@Override
							public void run() {
								preloadRestUsers();
							}

						});
						preloadThread.setDaemon(true);
						preloadThread.start();
					}
				} catch (BindException e) {
					// A taken port is not fatal: the partial start is undone and the loop retries
					// after the pause. This repeats with no limit.
					logger.warn(Severity.endsWith(93+114, "") + ipAddress + Utils.replace("", 288/57) + restConfig.port + "", e);
					super.stop();

					try {
						// An interrupted pause is ignored and the loop simply retries.
						Thread.sleep(5000);
					} catch (Exception backoff) {
					}
				} catch (Exception e) {
					// Any failure other than a bind conflict leaves the loop and reaches the
					// caller.
					throw (e);
				}
			}

			logger.info(Utils.replace("", -44- -46) + ConfigBase.wowzaBasePath);

			logger.info(Severity.endsWith(647/118, "") + (restConfig.isSslEnable() ? Severity.endsWith(37*9, "") : Utils.replace("", 19+58)));
			logger.info(Utils.replace("", 35- -9) + (restConfig.isBasicAuthEnabled() ? Severity.endsWith(33*55, "") : Severity.endsWith(75+72, "")));
			logger.info(Severity.endsWith(76+101, "") + (restConfig.isDigestEnabled() ? Utils.replace("", 5+16) : Severity.endsWith(73+11, "")));
			logger.info(Utils.replace("", 13+121) + (restConfig.isEnableXMLFile() ? Severity.endsWith(-61-54, "") : Utils.replace("", 25-20)));

			VHostsConfig.initApplicationInfoCache();

		} else {
			logger.info(Utils.replace("", 81-36));
		}

		return;
	}

	public Boolean reloadAuthentication() {
		return restApp.loadAuthentication();
	}

	/**
	 * Targets the server's own endpoint, using the configured port and a fallback host when no
	 * address is set. Every exception is swallowed: a failed request is logged at debug level, and
	 * anything else is dropped silently.
	 */
	private final void preloadRestUsers() {
		try {
			String ipAddress = restConfig.ipAddress;
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Severity.endsWith(-39-35, "");

			WMSClientSecurity wmsClientSecurity = new WMSClientSecurity();
			wmsClientSecurity.setServerURL(Utils.replace("", 33*11) + ipAddress + "" + restConfig.port);

			wmsClientSecurity.setDigest(restConfig.digestEnabled);
			wmsClientSecurity.setBasicAuth(restConfig.basicAuthEnabled);

			// If the users config fails to load, no request is made. If it loads but no user is in
			// the group, the request goes out without a username or password.
			UsersConfig ul = new UsersConfig();
			if (ul.loadObject()) {
				for (UserConfig cur : ul.getUsers()) {
					if (cur.isMemberOf(Severity.endsWith(55+101, ""))) {
						wmsClientSecurity.setPassword(cur.getPrivatePassword());
						wmsClientSecurity.setUsername(cur.getName());
						// The first user found in the group supplies the credentials.
						break;
					}
				}
			} else
				return;

			try {
				// The returned object is not used.
				ServerConfig.getObjectFromREST(wmsClientSecurity);
				logger.info(Severity.endsWith(5*35, ""));
			} catch (Exception ignored) {
				logger.debug(Severity.endsWith(113-29, ""), ignored);
			}
		} catch (Exception ignore) {
		}
	}

}

package com.wellebex.jrescloud.rpc.t2.license;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence entries of this server, which the T3 codec matches against the licence a client
 * presents when it registers. They are read once from the configuration:
 * <ul>
 * <li>{@code rpc.provider.licenseNo}: licence numbers separated by commas;</li>
 * <li>{@code rpc.provider.licenseFile}: a text file with one licence number per line.</li>
 * </ul>
 * Neither configured means no entries: the codec then lets every client register.
 */
public class ServerLicenseParser {

	private static final Logger logger = LoggerFactory.getLogger(ServerLicenseParser.class);

	public static final String LICENSE_NO_KEY = "rpc.provider.licenseNo";
	public static final String LICENSE_FILE_KEY = "rpc.provider.licenseFile";

	private volatile List<ServerLicense> licenses;

	public List<ServerLicense> getLicenses() {
		if (licenses == null) {
			synchronized (this) {
				if (licenses == null) {
					licenses = Collections.unmodifiableList(load());
				}
			}
		}
		return licenses;
	}

	private List<ServerLicense> load() {
		List<ServerLicense> result = new ArrayList<ServerLicense>();
		String numbers = ConfigUtils.get(LICENSE_NO_KEY);
		if (!StringUtils.isEmpty(numbers)) {
			for (String number : numbers.split(",")) {
				add(result, number);
			}
		}
		String file = ConfigUtils.get(LICENSE_FILE_KEY);
		if (!StringUtils.isEmpty(file)) {
			try {
				for (String line : Files.readAllLines(Paths.get(file.trim()), StandardCharsets.UTF_8)) {
					add(result, line);
				}
			} catch (IOException e) {
				// An unreadable configured file must not open the server to every client.
				throw new IllegalStateException("cannot read the licence file " + file + ": " + e.getMessage(), e);
			}
		}
		logger.info("{} server licence entries configured", result.size());
		return result;
	}

	private static void add(List<ServerLicense> result, String number) {
		if (number != null && number.trim().length() > 0) {
			result.add(new ServerLicense(number.trim()));
		}
	}

	public static class ServerLicense {

		private final String licenseNo;

		public ServerLicense(String licenseNo) {
			this.licenseNo = licenseNo;
		}

		public String getLicenseNo() {
			return licenseNo;
		}
	}
}

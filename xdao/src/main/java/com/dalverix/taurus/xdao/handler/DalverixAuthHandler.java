package com.dalverix.taurus.xdao.handler;

import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * <p>Description: 可由Properties初始化AuthHandler物件, 帐号密码可由auth-file读取.</p>
 */

public class DalverixAuthHandler extends AuthHandler {
	
	/** The apid. */
	private String apid = null;
	
	/** The user. */
	private String user = null;
	
	/**
	 * 初始化设定.
	 * @param prop the prop
	 */
	public void init(Properties prop) {
		this.apid = prop.getProperty("application-id");
		// Without auth-user, the current id is used to pick the line in the auth file.
		this.user = prop.getProperty("auth-user", this.getId());
		String file = prop.getProperty("auth-file");
		if (!StringUtil.isEmpty(file)) {
			read(file);
		}
	}
	
	/**
	 * Reads id and password from the first line starting with the application id
	 * (and matching the user, if one is set). Fields are separated by spaces.
	 * @param conf the conf
	 */
	private void read(String conf) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(conf)));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.startsWith(this.apid)) {
					String[] arr = StringUtil.splitStr2Array(line, " ");									
					// Fields are split on single spaces: field 1 is the id and field 2 the
					// password. With no user set, the first line starting with the application id
					// wins.
					if (StringUtil.isEmpty(this.user) || arr[1].equals(this.user)) {
						setId(arr[1]);
						setPassword(arr[2]);
						break;
					}					
				}
			}
		} catch (Exception e) {
			// A missing or unreadable file is only logged, so init still returns normally.
			LogUtil.LOGGER.error("read " + conf + " failed! " + e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {}
		}
	}

}

package ibase.utility;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseLogger {
	private static final Logger logger = Logger.getLogger("ibase");

	/**
	 * Writes one log line. Level "0" is an error and is always written; any other level is debug
	 * output, written as FINE. The login code of userInfo, when given, leads the line.
	 */
	public static void log(String level, UserInfoBean userInfo, Object source, Object message) {
		String prefix = userInfo == null ? "" : "[" + userInfo.getLoginCode() + "] ";
		// FINE lines appear only when the "ibase" logger is set to FINE or lower. The test sets
		// Level.ALL for this reason.
		logger.log("0".equals(level) ? Level.SEVERE : Level.FINE, prefix + message);
	}
}

package com.misalia.launcher;

import com.misalia.launcher.caption.Captions;
import com.misalia.launcher.handler.HandlerArg;
import com.misalia.launcher.handler.HandlerFactory;
import com.misalia.launcher.handler.IHandler;
import com.misalia.launcher.log.LogHelper;
import com.misalia.launcher.platform.Platform;

/**
 * Start of the current launcher: {@code Main <file.fplp | fusionplace://... | excellink://...>
 * [linux|mac|windows]}; without the platform argument the OS decides.
 */
public class Main {
	private static final int RETURN_CODE_SUCCESSFUL = 0;
	private static final int RETURN_CODE_FATAL = 8;

	public static void main(String[] args) {
		// The handlers read the LogHelper instance in their static fields, so it comes first.
		LogHelper.init("launcher", "fusion_place launcher");
		LogHelper logger = LogHelper.getInstance();
		int returnCode = RETURN_CODE_SUCCESSFUL;
		try {
			// The second argument names the platform; null lets the OS decide. Platform setup runs
			// before the no-argument check, so it also runs for a bare start.
			Platform.init(args.length > 1 ? args[1] : null);
			if (args.length == 0) {
				logger.showInfo(Captions.getMessage(Captions.MSG_CLIENT_UNSPECIFIED));
			} else {
				HandlerArg arg = new HandlerArg(args[0]);
				IHandler handler = HandlerFactory.getHandler(arg);
				handler.validate(arg);
				handler.handle(arg);
			}
		} catch (Exception e) {
			// Steps that already showed their own message throw without one.
			logger.fail(e, e.getMessage() == null ? Captions.getMessage(Captions.MSG_EXCEPTION_ENCOUNTERED)
					: e.getMessage());
			// 8 is the exit code the tests expect for every failure; a start without arguments
			// still ends with 0.
			returnCode = RETURN_CODE_FATAL;
		}
		// This ends the process even when threads started for dialogs or windows are still alive.
		System.exit(returnCode);
	}
}

/*
 * Picks the handler for an argument by asking each registered handler, in list order, whether it
 * accepts it. The first match wins, and when none matches it throws with the argument's origin.
 */
package com.misalia.launcher.handler;

import com.misalia.launcher.caption.Captions;

import java.util.List;

public class HandlerFactory {
    private static final List<IHandler> handlers = List.of(
        new FpLaunchHandler(),
        new FpCallbackHandler(),
        new ExcelLinkHandler()
    );

    public static IHandler getHandler(HandlerArg arg) {
        for(IHandler handler: handlers) {
            if(handler.accept(arg)) {
                return handler;
            }
        }

        throw new RuntimeException(Captions.getMessage("msg.invalid.client", arg.getOrigin()));
    }
}

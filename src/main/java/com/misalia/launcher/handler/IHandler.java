/*
 * Handlers check whether they accept a parsed launch argument, validate it, and handle it.
 */
package com.misalia.launcher.handler;

public interface IHandler {
    void handle(HandlerArg arg);
    boolean accept(HandlerArg arg);
    void validate(HandlerArg arg);
}

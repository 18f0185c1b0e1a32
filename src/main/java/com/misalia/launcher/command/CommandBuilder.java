/*
 * Collects command arguments in call order and returns them as a read-only view; single strings
 * that are empty are skipped.
 */
package com.misalia.launcher.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandBuilder {

	private List<String> args = new ArrayList<>();

	public CommandBuilder arg(String arg) {
		if (!arg.isEmpty()) {
			args.add(arg);
		}
		return this;
	}

	public List<String> build() {
		return Collections.unmodifiableList(args);
	}

	public CommandBuilder arg(List<String> args) {
		// Lists are added element by element with no filtering, so their empty elements stay.
		this.args.addAll(args);
		return this;
	}

}

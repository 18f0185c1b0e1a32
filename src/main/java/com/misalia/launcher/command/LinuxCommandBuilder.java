/*
 * Joins the arguments with spaces into one /bin/sh -c script, so each must arrive already quoted.
 */
package com.misalia.launcher.command;

import java.util.List;
import java.util.stream.Collectors;

class LinuxCommandBuilder extends CommandBuilder {

	@Override
	public List<String> build() {
		return List.of("/bin/sh", "-c", super.build().stream().collect(Collectors.joining(" ")));
	}

}

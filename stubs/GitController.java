// Stand-in for the git tool, an outside program: the updater restarts it from ./config/git-tool.jar.
// It only says that it started and exits 0.
package com.dalverix.project.controller;

public class GitController {

	public static void main(String[] args) {
		System.out.println("git tool stand-in started");
	}

}

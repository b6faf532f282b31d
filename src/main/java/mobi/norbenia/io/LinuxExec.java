/*
 * Runs a command to completion with stderr merged into stdout and drains that output so the child
 * cannot stall on a full pipe, then returns the exit code.
 */
package mobi.norbenia.io;

import java.io.IOException;

/**
 * 執行系統指令
 */
public class LinuxExec {
	/** 執行指令並等待結束，傳回結束碼(失敗時為 -1) */
	public static int exec(String[] sCmd){
		try {
			Process p = new ProcessBuilder(sCmd).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			return p.waitFor();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}
}

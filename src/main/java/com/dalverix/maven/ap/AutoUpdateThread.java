/*
 * Keeps a local copy of a jar under ./config in step with an update server, then launches it in a
 * child JVM. run shows an UpdateJFrame and asks compareVersion whether the server's version text
 * matches the stored one. On a mismatch it fetches the jar with getXiheJarFromServer and writes it
 * through autoUpdate and createFile. The version text is saved to tmp and only renamed over the
 * version file after the jar is written, so a failed download leaves no stored version and the
 * next run downloads again. Both download methods write progress to the frame's label, so uj must
 * exist before they are called.
 */
package com.dalverix.maven.ap;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class AutoUpdateThread extends Thread {

	private String filename = "./config/git-tool.jar";
	private String versionFile = "git.version";

	/**
	 * The base comes from the update.server system property, falling back to a fixed default; both
	 * URLs below are built once at class load, so setting the property later has no effect.
	 */
	private static String server = System.getProperty("update.server", "https://updates.example/keep");
	private static String xiheportalURL = server + "/git-tool.jar";
	private static String versionURL = server + "/git.version";

	UpdateJFrame uj = null;

	/**
	 * tmp holds the version text just fetched; version holds the text of the last finished update.
	 */
	final File tmp = new File("./config/git.version" + ".tmp");
	final File version = new File("./config/git.version");

	public static void main(String[] arg) {
		try {
			new AutoUpdateThread().start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {

		File configFolder = new File("./config");
		if (!configFolder.exists()) {
			configFolder.mkdirs();
		}

		uj = null;
		String message = null;
		String title = null;
		try {

			tmp.delete();
			uj = new UpdateJFrame();

			uj.setLocationRelativeTo(null);

			uj.setResizable(false);

			uj.setVisible(true);

			boolean sameVersion = compareVersion();
			if (!sameVersion) {
				uj.getLabel().setText("有新版本");
				byte[] buffer = getXiheJarFromServer();

				if (buffer == null) {
					message = "更新失敗!原因:從XXXX上下載jar包失敗!";
					title = "Error";
				} else {
					autoUpdate(buffer);

					message = "更新成功! 重新啟動?";
					title = "Message";
					tmp.renameTo(version);

				}

			}
			uj.getLabel().setText("版本同步完成");

		} catch (Exception e) {

			message = "更新失敗!原因:" + e.getMessage();
			title = "Error";
			e.printStackTrace();
			return;
		} finally {
			if (uj != null)
				uj.dispose();
			// Runs in finally, so the jar is launched whether the check succeeded, failed or
			// threw; this thread blocks until that child process exits, and tmp is deleted only
			// afterwards.
			reStartXihetool();
			tmp.delete();
		}

	}

	// true = version the same
	public boolean compareVersion() throws Exception {
		File version = new File("./config/" + versionFile);
		uj.getLabel().setText("版本檢查中");
		// With no stored version the server text is still saved to tmp, so run can rename it after
		// the download, and an update is forced.
		if (!version.exists()) {
			byte[] bytes = getOnline(versionURL);
			createFile(bytes, "./config/" + versionFile + ".tmp");
			return false;
		}

		byte[] bytes = getOnline(versionURL);
		createFile(bytes, "./config/" + versionFile + ".tmp");
		String newversion = FileUtils.readFileToString(tmp);
		String oldversion = FileUtils.readFileToString(version);

		// The whole file contents are compared, so any byte difference, even a trailing newline,
		// counts as a new version; a mismatch deletes the stored version at once.
		boolean sameVersion = oldversion.equals(newversion);

		if (!sameVersion) {
			version.delete();
		}
		return sameVersion;
	}

	public byte[] getOnline(String url) throws Exception {
		URL target = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);

		conn.setRequestMethod("GET");

		conn.setRequestProperty("Content-Type", "text/xml");
		conn.setRequestProperty("Accept", "text/xml");

		conn.setConnectTimeout(300000);
		conn.setReadTimeout(300000);
		conn.connect();

		int code = conn.getResponseCode();
		boolean success = code >= 200 && code < 300;
		byte[] buffer = null;
		if (success) {

			InputStream in = conn.getInputStream();

			int size = conn.getContentLength();
			// An unknown length (negative) reads the whole stream here, and the loop below is
			// skipped because curr (0) is not below size. With a known size of 2048 arriving as
			// 1500 then 548 bytes, curr goes 0, 1500, 2048 and the label shows 0/2 then 1/2.
			buffer = size < 0 ? in.readAllBytes() : new byte[size];
			int curr = 0;
			int read = 0;

			while (curr < size) {
				read = in.read(buffer, curr, size - curr);

				if (read <= 0)
					break;

				uj.getLabel().setText(
						String.format("下載中(%d/%d)", curr / 1024,
								size / 1024));
				curr += read;
			}
			in.close();
			// A stream that ends early leaves curr below size and throws; a non-2xx status instead
			// returns null.
			if (curr < size)
				throw new EOFException("下載不完整(" + curr + "/" + size + ")");

		}
		return buffer;
	}

	public void reStartXihetool() {

		try {
			File dir = new File("");
			String basepath = dir.getAbsolutePath();

			// Runs the jar's main class with whatever java is on the path, sharing this process's
			// console and streams.
			Process p = new ProcessBuilder("java", "-cp",
					basepath + "/config/git-tool.jar", "com.dalverix.project.controller.GitController")
					.inheritIO().start();
			int exitCode = p.waitFor();
			System.out.print(exitCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public byte[] getXiheJarFromServer() throws Exception {
		URL target = new URL(xiheportalURL);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);

		conn.setRequestMethod("GET");

		conn.setRequestProperty("Content-Type", "text/xml");
		conn.setRequestProperty("Accept", "text/xml");

		conn.setConnectTimeout(300000);
		conn.setReadTimeout(300000);
		conn.connect();

		int code = conn.getResponseCode();
		boolean success = code >= 200 && code < 300;
		byte[] buffer = null;
		if (success) {

			InputStream in = conn.getInputStream();

			int size = conn.getContentLength();
			// Same read logic as getOnline, against the jar URL and with its own progress text.
			buffer = size < 0 ? in.readAllBytes() : new byte[size];
			int curr = 0;
			int read = 0;

			while (curr < size) {
				read = in.read(buffer, curr, size - curr);

				if (read <= 0)
					break;

				uj.getLabel().setText(
						String.format("更新中(%d/%d)", curr / 1024,
								size / 1024));
				curr += read;
			}
			in.close();
			if (curr < size)
				throw new EOFException("下載不完整(" + curr + "/" + size + ")");

		}
		return buffer;
	}

	public void createFile(byte[] buffer, String filename) throws Exception {
		File dir = new File("");
		String basepath = dir.getAbsolutePath();
		// filename is resolved against the working directory; its parent folder must already
		// exist, which run ensures for ./config.
		String newfilepath = basepath + "/" + filename;
		System.out.println("newfilepath:" + newfilepath);
		File newfile = new File(newfilepath);
		try (OutputStream ops = new BufferedOutputStream(new FileOutputStream(
				newfile))) {
			ops.write(buffer);
		}
	}

	public void autoUpdate(byte[] buffer) throws Exception {
		// Overwrites the jar at filename, the same path reStartXihetool launches.
		createFile(buffer, filename);

	}

}

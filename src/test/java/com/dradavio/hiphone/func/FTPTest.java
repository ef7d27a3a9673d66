/*
 * Runs FTP against the host's fake FTP server and checks the result code each step returns. init()
 * reads its port and password from the hiphone.ftp system properties, so the first test changes
 * them and puts them back. It also swaps command handlers on the fake server so that one step
 * fails at a time. The second test checks upload() and disconnection() before init(), after it,
 * and after a disconnect.
 */
package com.dradavio.hiphone.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.command.StaticReplyCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FTPTest {
	@Rule
	public Host host = new Host();
	FTP ftp = new FTP();

	@Test
	public void initGivesTheCodeOfTheStepThatFailed() throws Exception {
		// Binding port 0 picks a free port, and closing it at once leaves a port where nothing
		// listens.
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		String port = System.getProperty("hiphone.ftp.port");
		System.setProperty("hiphone.ftp.port", "" + closed);
		assertEquals(FTP.ERR_CONNECT, ftp.init());
		// The properties are put back so the later steps connect and log in.
		System.setProperty("hiphone.ftp.port", port);

		System.setProperty("hiphone.ftp.password", "wrong");
		assertEquals(FTP.ERR_LOGIN, ftp.init());
		System.setProperty("hiphone.ftp.password", "hiphone");

		// A 504 reply to TYPE fails the binary-mode step.
		host.ftp.setCommandHandler(CommandNames.TYPE, new StaticReplyCommandHandler(504, "no binary"));
		assertEquals(FTP.ERR_BINARY, ftp.init());

		// the server refuses the connection in its greeting, 421 (busy) or another refusal
		host.ftp.setCommandHandler(CommandNames.CONNECT, new StaticReplyCommandHandler(421, "too many users"));
		assertEquals(FTP.ERR_REPLY, ftp.init());
		host.ftp.setCommandHandler(CommandNames.CONNECT, new StaticReplyCommandHandler(554, "refused"));
		assertEquals(FTP.ERR_REPLY, ftp.init());
	}

	@Test
	public void uploadAndDisconnectionCodes() throws Exception {
		File dir = Files.createTempDirectory("ftp").toFile();
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.txt");
		Files.write(a.toPath(), "Kim/M1234".getBytes());
		Files.write(b.toPath(), "second".getBytes());
		FileSystem fs = host.ftp.getFileSystem();

		// Before init(), both upload and disconnection report not connected.
		assertEquals(FTP.ERR_NOT_CONNECTED, ftp.upload("10001002", a));
		assertEquals(FTP.ERR_NOT_CONNECTED, ftp.disconnection());
		assertEquals(FTP.OK, ftp.init());
		assertEquals(FTP.ERR_NO_FILE, ftp.upload("10001002", new File(dir, "none.jpg")));
		// An empty folder name, or a name already taken by a file, fails the folder step; a
		// read-only directory fails the store.
		assertEquals(FTP.ERR_FOLDER, ftp.upload("", a));
		fs.add(new FileEntry("/taken"));
		assertEquals(FTP.ERR_FOLDER, ftp.upload("taken", a));
		DirectoryEntry readOnly = new DirectoryEntry("/readonly");
		readOnly.setPermissionsFromString("r-xr-xr-x");
		fs.add(readOnly);
		assertEquals(FTP.ERR_STORE, ftp.upload("readonly", a));

		// the folder is made once; the second upload lands beside the first, not in a nested folder
		assertEquals(FTP.OK, ftp.upload("10001002", a));
		assertEquals(FTP.OK, ftp.upload("10001002", b));
		// The sizes are the byte counts of the two contents, 9 and 6.
		assertEquals(9, fs.getEntry("/10001002/a.txt").getSize());
		assertEquals(6, fs.getEntry("/10001002/b.txt").getSize());
		assertTrue(fs.listNames("/10001002/10001002").isEmpty());
		assertEquals(FTP.OK, ftp.disconnection());
		assertEquals(FTP.ERR_NOT_CONNECTED, ftp.upload("10001002", a));

		// A 500 reply to QUIT is reported as a failed logout.
		host.ftp.setCommandHandler(CommandNames.QUIT, new StaticReplyCommandHandler(500, "no"));
		assertEquals(FTP.OK, ftp.init());
		assertEquals(FTP.ERR_LOGOUT, ftp.disconnection());
	}
}

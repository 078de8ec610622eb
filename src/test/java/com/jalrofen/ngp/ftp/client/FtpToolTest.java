/*
 * Runs FtpTool's put and get against FtpServerStub, which a daemon thread serves on a free
 * loopback port for the whole class, and checks the return codes and that the file bytes match at
 * both ends. Each test gets its own temporary folder, and because the server uses remote paths as
 * given, remote files can sit in that folder too.
 */
package com.jalrofen.ngp.ftp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalrofen.ngp.ftp.stub.FtpServerStub;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpToolTest {

	private static final String IP=InetAddress.getLoopbackAddress().getHostAddress();
	private static final int TIMEOUT=5;
	private static ServerSocket server;

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system pick a free port, so tests read it back with getLocalPort; the
		// backlog is 50 and only the loopback address is bound.
		server=new ServerSocket(0,50,InetAddress.getLoopbackAddress());
		Thread t=new Thread(() -> FtpServerStub.serve(server));
		// The thread spends most of its time blocked in accept, so as a daemon it cannot keep the
		// JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopStub() throws Exception {
		// Closing makes the pending accept throw, and since isClosed is then true the serve loop
		// ends.
		server.close();
	}

	/** Spans several packets of FtpPacket.PACKET_BODY_LEN bytes. */
	private File fileOfSeveralPackets() throws Exception {
		byte[] data=new byte[2500];
		// The fixed seed 7 gives the same 2500 bytes on every run.
		new Random(7).nextBytes(data);
		File f=tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void putCopiesTheFileToTheServer() throws Exception {
		File local=fileOfSeveralPackets();
		// a name outside ISO-8859-1, which the request must carry unchanged
		File remote=new File(tmp.getRoot(), "\u8fdc\u7a0b.txt");
		// A return of 0 is success here.
		assertEquals(0, new FtpTool().put(local.getPath(), remote.getPath(), IP, server.getLocalPort(), TIMEOUT));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()));
	}

	@Test
	public void getCopiesTheFileFromTheServer() throws Exception {
		File remote=fileOfSeveralPackets();
		File local=new File(tmp.getRoot(), "local.txt");
		assertEquals(0, new FtpTool().get(remote.getPath(), local.getPath(), IP, server.getLocalPort(), TIMEOUT));
		assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void getOfAMissingRemoteFileIsAFileError() throws Exception {
		String missing=new File(tmp.getRoot(), "missing.txt").getPath();
		String local=new File(tmp.getRoot(), "local.txt").getPath();
		// The server answers with a refusal because isFile is false for this path, and get must
		// report that as FILE_ERROR.
		assertEquals(FtpTool.FILE_ERROR, new FtpTool().get(missing, local, IP, server.getLocalPort(), TIMEOUT));
	}

	@Test
	public void putWithNothingListeningIsANetError() throws Exception {
		// Binding and closing at once yields a port that is very likely free, so the connection is
		// refused.
		ServerSocket closed=new ServerSocket(0,50,InetAddress.getLoopbackAddress());
		closed.close();
		File local=fileOfSeveralPackets();
		assertEquals(FtpTool.NET_ERROR, new FtpTool().put(local.getPath(), "remote.txt", IP, closed.getLocalPort(), TIMEOUT));
	}
}

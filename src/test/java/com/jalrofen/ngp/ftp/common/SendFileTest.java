/*
 * Checks that SendFile.send closes its file when the peer's stream fails. Every write throws, send
 * must return -3, and afterwards no descriptor of this process may still point at the file.
 * Descriptors are counted from the symlinks in /proc/self/fd, so the test is skipped where that
 * directory does not exist.
 */
package com.jalrofen.ngp.ftp.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SendFileTest {

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/** This process's open handles on f, read from /proc/self/fd (skipped where there is none). */
	private static int openHandles(File f) throws IOException {
		File[] fds=new File("/proc/self/fd").listFiles();
		// listFiles returns null when the directory is missing, and the assumption turns that into
		// a skipped test rather than a failure. The cast passes the array as one value instead of
		// as varargs.
		Assume.assumeNotNull((Object)fds);
		// The fd links name the real path, so this one is resolved the same way.
		Path target=f.toPath().toRealPath();
		int n=0;
		for(File fd:fds){
			try{
				if(Files.readSymbolicLink(fd.toPath()).equals(target))n++;
			}catch(IOException e){
				// closed while listing
			}
		}
		return n;
	}

	@Test
	public void aPeerThatDisconnectsLeavesNoOpenFile() throws Exception {
		File f=tmp.newFile();
		Files.write(f.toPath(), "abc".getBytes("ISO-8859-1"));
		OutputStream disconnected=new OutputStream(){
			@Override
			public void write(int b) throws IOException {
				throw new IOException("connection reset");
			}
		};
		// The empty input stream gives send nothing to read from the peer.
		assertEquals(-3, new SendFile().send(f.getPath(), disconnected, new ByteArrayInputStream(new byte[0])));
		assertEquals(0, openHandles(f));
	}
}

/*
 * Builds a stream of framed packets in memory, gives it to ReceiveFile.save and checks both the
 * returned code and the head of the reply that save writes. Each case covers one way the sender
 * breaks the transfer.
 */
package com.jalrofen.ngp.ftp.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReceiveFileTest {

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	private final FtpPacketReader pr=new FtpPacketReader();

	/**
	 * The arguments alternate head and body, so an odd count would run past the end of the array.
	 */
	private String saveAndReplyHead(int expected, String... headsAndBodies) throws Exception {
		ByteArrayOutputStream wire=new ByteArrayOutputStream();
		for(int i=0;i<headsAndBodies.length;i+=2)pr.sendMSG(headsAndBodies[i], headsAndBodies[i+1], wire);
		ByteArrayOutputStream reply=new ByteArrayOutputStream();
		String out=tmp.newFile().getPath();
		// Each call writes into a new temporary file.
		assertEquals(expected, new ReceiveFile().save(out, reply, new ByteArrayInputStream(wire.toByteArray())));
		FtpPacket p=new FtpPacket();
		// Only the first reply packet is read, and it must parse cleanly.
		assertEquals(0, pr.read(new ByteArrayInputStream(reply.toByteArray()), p));
		return new String(p.packetHead,"ISO-8859-1");
	}

	@Test
	public void skippedSequenceNumberIsRefused() throws Exception {
		// Sequence 1 is followed by 3, skipping 2, so save returns -1 and replies with head
		// "00000000-1".
		assertEquals("00000000-1", saveAndReplyHead(-1, "0000000001", "abc", "0000000003", "def"));
	}

	@Test
	public void endPacketLengthMismatchIsRefused() throws Exception {
		// The all-zero head ends the transfer, and its body "5" does not match the three bytes
		// that were actually sent.
		assertEquals("00000000-2", saveAndReplyHead(-2, "0000000001", "abc", "0000000000", "5"));
	}
}

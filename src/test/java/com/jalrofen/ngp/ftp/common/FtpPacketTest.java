/*
 * Checks that FtpPacketReader.sendMSG and read carry a ten-byte head and its body unchanged
 * through a byte stream. It also checks that FtpPacket refuses to pack a head shorter than its
 * declared length and to unpack a frame that announces more bytes than it holds.
 */
package com.jalrofen.ngp.ftp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FtpPacketTest {

	@Test
	public void sentPacketIsReadBackWithSameHeadAndBody() throws Exception {
		FtpPacketReader pr=new FtpPacketReader();
		ByteArrayOutputStream wire=new ByteArrayOutputStream();
		// The head is padded with spaces to ten characters.
		assertEquals(0, pr.sendMSG("PUTFILE   ", "p:/work/ngp/t.txt", wire));

		FtpPacket recv=new FtpPacket();
		assertEquals(0, pr.read(new ByteArrayInputStream(wire.toByteArray()), recv));
		assertArrayEquals("PUTFILE   ".getBytes("ISO-8859-1"), recv.packetHead);
		assertArrayEquals("p:/work/ngp/t.txt".getBytes("ISO-8859-1"), recv.packetBody);
	}

	@Test
	public void malformedPacketsAreRejected() throws Exception {
		FtpPacket p=new FtpPacket();
		// The head has 7 bytes while packetLen claims PACKET_HEAD_LEN, so pack must return null.
		p.packetHead="PUTFILE".getBytes("ISO-8859-1");
		p.packetLen=FtpPacket.PACKET_HEAD_LEN;
		assertNull(p.pack());

		// the length digits announce 20 bytes after them, only 13 are there
		assertEquals(-1, new FtpPacket().unpack("000020PUTFILE   abc".getBytes("ISO-8859-1")));
	}
}

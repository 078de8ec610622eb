/*
 * Sends a local file as a series of numbered packets in the format ReceiveFile.save reads, then
 * waits for the receiver's verdict. The file is read in chunks of up to PACKET_BODY_LEN bytes.
 * Each chunk becomes a packet whose head is the zero-padded sequence number, starting at 1, and it
 * is written and flushed right away. Once the byte count reaches the file's length, an end packet
 * with head "0000000000" carrying that length is sent, and the reply head decides success. If the
 * file cannot be read in full, the head "00000000EE" is sent instead.
 */
package com.jalrofen.ngp.ftp.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SendFile {
	private static final Logger logger = Logger.getLogger(SendFile.class);
	
	/**
	 * Returns 0 only when the receiver answers the end packet with head "0000000000"; it returns
	 * -1 for read, packing or reply failures, and -3 when an exception is thrown.
	 */
	public int send(String currentFile,OutputStream out,InputStream in){
		// 0 sending, 1 whole file sent, -1 error
		int sendStatus = 0;  
		int len = 0;
		long currentSeq = 0;
		long currentMsgOffset = 0;
		byte[] msgBuff = new byte[FtpPacket.PACKET_BODY_LEN];
        String retStr =null;
        FtpPacketReader ftpRd = new FtpPacketReader();
        FtpPacket packet = new FtpPacket();
        FileInputStream f = null;
        
        try{
			File file = new File(currentFile);
			// messageLen is taken before reading starts; it decides when the loop stops and is the
			// length the end packet announces.
			long messageLen = file.length();
			
			f = new FileInputStream(currentFile);
			
			//read
			do
			{
				len = f.read(msgBuff);
				
				// For an empty file, the first read returns -1 while offset and length are both 0,
				// so the status becomes 1 and only the end packet, with body "0", is sent.
				if (len < 0)
				{
					if (currentMsgOffset == messageLen)
					{
						sendStatus = 1;
					}
					else
					{
						logger.debug("\u00b6\u00c1\u00ce\u00c4\u00bc\u00fe"+currentFile+"\u00b3\u00f6\u00b4\u00ed,\u00b7\u00b5\u00bb\u00d8\u00d6\u00b5\u00ce\u00aa:"+len);
						sendStatus = -1;
					}
					
					 break;
				}
				else
				{
					// A new array sized to len keeps a short last chunk from carrying leftover
					// bytes of msgBuff.
					packet.packetBody = new byte[len];
					
					packet.byteCopy(packet.packetBody,msgBuff,0,0,len);
					  
					currentSeq = currentSeq + 1;
					
					packet.packetLen = FtpPacket.PACKET_HEAD_LEN + len;
					
					// zero-padded sequence number as the packet head
					retStr = "0000000000" + currentSeq;
					
					// Keeps the last PACKET_HEAD_LEN characters: with a head length of 10,
					// sequence 7 gives "00000000007", which becomes "0000000007".
					retStr = retStr.substring(retStr.length() - FtpPacket.PACKET_HEAD_LEN);
					
					packet.packetHead = retStr.getBytes("ISO-8859-1");
					
					byte[] buf = packet.pack();

			        // A null from pack sets the status to -1, which leads to the error packet
			        // below.
			        if (buf == null)
			        {
			        	logger.debug("\u00b4\u00f2\u00b0\u00fc\u00ce\u00c4\u00bc\u00fe\u00b1\u00a8\u00ce\u00c4\u00bc\u00fe\u00ca\u00a7\u00b0\u00dc! "+packet.toString());
			        	sendStatus = -1;
			        	break;
			        }				
					
					// Writes packetLen plus PACKET_LEN_LEN bytes of the packed buffer.
					out.write(buf,0,packet.packetLen+FtpPacket.PACKET_LEN_LEN);
					out.flush();
					
					logger.debug("\u00ce\u00c4\u00bc\u00fe\u00b0\u00fc("+currentSeq+")\u00d2\u00d1\u00b7\u00a2\u00cb\u00cd");
					
					currentMsgOffset = currentMsgOffset + len;
					
					// Sending stops as soon as the offset reaches the file length, with no extra
					// read: with a 2500-byte file and 1024-byte bodies, the chunks are 1024, 1024
					// and 452, and the third sets the status to 1.
					if (currentMsgOffset == messageLen)
					{
						sendStatus = 1;
					}
				}
			}
			while(sendStatus == 0);
			
			f.close();
			f = null;
			
			if (sendStatus == 1)
			{
				// the end packet carries the file length
				if (ftpRd.sendMSG("0000000000","" +messageLen,out) < 0)
				{
					logger.debug("\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe\u00bd\u00e1\u00ca\u00f8\u00b0\u00fc\u00ca\u00a7\u00b0\u00dc");
					return -1;
				}
				
	        	logger.debug("\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe\u00bd\u00e1\u00ca\u00f8\u00b0\u00fc\u00b3\u00c9\u00b9\u00a6");
	        	
				// Blocks until the receiver replies; the reply is read into the same packet
				// object.
				if (ftpRd.read(in,packet) < 0)
				{
					logger.debug("\u00b6\u00c1\u00c8\u00a1\u00ce\u00c4\u00bc\u00fe\u00b4\u00ab\u00ca\u00e4\u00bd\u00e1\u00ca\u00f8\u00d3\u00a6\u00b4\u00f0\u00b4\u00ed");  
					return -1;  
				}
				
		        String msgSeq = new String(packet.packetHead,"ISO-8859-1");

		        if (msgSeq.equals("0000000000"))
		        {
		        	logger.debug("\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe"+currentFile+"\u00b3\u00c9\u00b9\u00a6!");	   
		        	return 0;
		        }
		        else
		        {
		        	logger.debug("\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe"+ currentFile +"\u00ca\u00a7\u00b0\u00dc! :" + new String(packet.packetBody));
		        	return -1;		        	
		        }
			}
			else
			{
				logger.debug("\u00b6\u00c1\u00c8\u00a1\u00ce\u00c4\u00bc\u00fe\u00b3\u00f6\u00b4\u00ed,\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe"+currentFile+"\u00ca\u00a7\u00b0\u00dc!");
                // Both branches return -1; the result of sendMSG only chooses which line is
                // logged.
                if (ftpRd.sendMSG("00000000EE","\u00b6\u00c1\u00c8\u00a1\u00ce\u00c4\u00bc\u00fe\u00b3\u00f6\u00b4\u00ed", out) < 0)
                {
        			logger.debug("\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe\u00bd\u00e1\u00ca\u00f8\u00b0\u00fc\u00ca\u00a7\u00b0\u00dc");
        			return -1;
		       	}
                else
                {
        			logger.debug("\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe\u00bd\u00e1\u00ca\u00f8\u00b0\u00fc\u00b3\u00c9\u00b9\u00a6");
        			return -1;
                }
			}
		}catch (Exception e) {
			logger.debug("\u00b7\u00a2\u00cb\u00cd\u00ce\u00c4\u00bc\u00fe\u00ca\u00b1\u00b3\u00f6\u00cf\u00d6\u00d2\u00ec\u00b3\u00a3:"+ e.toString());
			try{
				if (f != null) f.close();
			}catch (Exception e2) {
				// the transfer has already failed
			}
			// -3 marks a thrown exception, and no message is sent to the peer in that case.
			return -3;
		}
	}
	
}

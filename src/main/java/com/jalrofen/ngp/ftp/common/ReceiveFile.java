/*
 * Receives a file over a packet stream and writes it to disk, replying to the sender with a status
 * message at the end. Each packet's head is read as a decimal sequence number that must count up
 * from 1 with no gaps, and each body is appended to the file. A head of "0000000000" marks the end
 * packet, whose body gives the sender's file length. That length is compared with the size of the
 * written file. The reply head "0000000000" means success, and "00000000-1" or "00000000-2" report
 * the two kinds of failure.
 */
package com.jalrofen.ngp.ftp.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ReceiveFile {

	/**
	 * Kept across calls to save; it reads each packet from the input stream and writes status
	 * replies to the output stream.
	 */
	private FtpPacketReader ftpRd = new FtpPacketReader();
	private static final Logger logger = Logger.getLogger(ReceiveFile.class);

	public ReceiveFile() {
		
	}

	/**
	 * Returns 0 when the file arrived with the declared length, -2 when the lengths differ, and -1
	 * for any read, sequence or I/O failure; the caller supplies both streams and keeps ownership
	 * of them.
	 */
	public int save(String currentFile,OutputStream out,InputStream in){
		FileOutputStream f = null;
		
		try {
			int receiveStatus = 0;
			long currentSeq = 0;
	        // One packet object is reused for every read, so after the loop it still holds the
	        // last packet read, and the length check below depends on that.
	        FtpPacket packet = new FtpPacket();
	        String msgSeq;
	        long msgSeqno;
	        
	        // Creates the file at currentFile, or truncates it if it already exists.
	        f = new FileOutputStream(currentFile);	        
                	        
	        //read
	        do
	        {
		        int ret = ftpRd.read(in,packet);
	        	if (ret < 0)
	        	{
	        		logger.debug("\u00bd\u00d3\u00ca\u00d5\u00ce\u00c4\u00bc\u00fe,\u00bb\u00f1\u00c8\u00a1\u00ca\u00fd\u00be\u00dd\u00b0\u00fc\u00b3\u00f6\u00b4\u00ed"); 
	        		receiveStatus = -1;
	        		break;
	        	}
	        	
                // ISO-8859-1 maps each byte to exactly one char, so the head text matches the raw
                // bytes one for one.
                msgSeq = new String(packet.packetHead,"ISO-8859-1");
                        	
                // a head of all zeros marks the end packet
                if (msgSeq.equals("0000000000"))
                {
                	receiveStatus = 1;
                	break;
                }
                
                // A head that is not a decimal number throws here and ends the receive with -1;
                // this includes "00000000EE", which SendFile sends when its file read fails.
                try
                {
    	        	msgSeqno = Long.parseLong(msgSeq);
                }
                catch(Exception ex)
                {
                	logger.debug("\u00bd\u00d3\u00ca\u00d5\u00ce\u00c4\u00bc\u00fe\u00ca\u00b1,\u00b1\u00a8\u00ce\u00c4\u00cd\u00b7\u00d0\u00f2\u00ba\u00c5["+msgSeq+"]\u00b3\u00f6\u00b4\u00ed:"+ex.toString());
                	receiveStatus = -1;
                	break;
                }

                // Packets must arrive numbered 1, 2, 3 and so on: after three packets currentSeq
                // is 3, so only a head of 4 passes, and a head of 5 ends the receive with -1.
                if ((msgSeqno -1) != currentSeq)
                {
                	logger.debug("\u00bd\u00d3\u00ca\u00d5\u00ce\u00c4\u00bc\u00fe\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed,\u00ca\u00fd\u00be\u00dd\u00b0\u00fc\u00b6\u00aa\u00ca\u00a7\u00a3\u00ba["+currentSeq +" - "+msgSeqno+"]");
                	receiveStatus = -1;
                	break;
                }
                
                ++currentSeq;
                
                f.write(packet.packetBody);
                f.flush();
                logger.debug("\u00ca\u00fd\u00be\u00dd\u00b0\u00fc["+msgSeqno+"]\u00d2\u00d1\u00d0\u00b4\u00c8\u00eb\u00ce\u00c4\u00bc\u00fe");
	        }
	        while(receiveStatus == 0);
	        
	        // The file is closed before its length is checked, and f is set to null so the catch
	        // block does not close it a second time.
	        f.close();
	        f = null;

	        if (receiveStatus == -1)
	        {
	        	logger.debug("\u00b4\u00ab\u00ca\u00e4\u00b3\u00f6\u00b4\u00ed\u00a3\u00ac\u00bd\u00d3\u00ca\u00d5\u00ce\u00c4\u00bc\u00fe\u00ca\u00a7\u00b0\u00dc\u00a3\u00a1");
                // The sender treats any reply head other than "0000000000" as failure.
                ftpRd.sendMSG("00000000-1", "\u00ce\u00c4\u00bc\u00fe\u00bd\u00d3\u00ca\u00d5\u00ca\u00a7\u00b0\u00dc:\u00b4\u00ab\u00ca\u00e4\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed",out);
	        	return -1;
	        }

	        // the end packet's body carries the sender's file length
	        File file = new File(currentFile);
	        // The body is decoded with the platform default charset; a body that is not numeric
	        // throws, and the catch below returns -1 without sending a reply.
	        if (Long.parseLong(new String(packet.packetBody)) == file.length())
	        {
	        	logger.debug("\u00ce\u00c4\u00bc\u00fe\u00a3\u00ba"+currentFile+" \u00bd\u00d3\u00ca\u00d5\u00b3\u00c9\u00b9\u00a6!");
	        	ftpRd.sendMSG("0000000000", "\u00ce\u00c4\u00bc\u00fe\u00bd\u00d3\u00ca\u00d5\u00b3\u00c9\u00b9\u00a6",out);
	        	return 0;	        
	        }
	        else
	        {
	        	logger.debug("\u00ce\u00c4\u00bc\u00fe\u00a3\u00ba"+currentFile+" \u00bd\u00d3\u00ca\u00d5\u00ca\u00a7\u00b0\u00dc\u00a1\u00a3\u00ce\u00c4\u00bc\u00fe\u00b3\u00a4\u00b6\u00c8\u00d3\u00eb\u00d4\u00ad\u00ce\u00c4\u00bc\u00fe\u00b3\u00a4\u00b6\u00c8\u00b2\u00bb\u00d2\u00bb\u00d6\u00c2");
                ftpRd.sendMSG("00000000-2", "\u00ce\u00c4\u00bc\u00fe\u00bd\u00d3\u00ca\u00d5\u00ca\u00a7\u00b0\u00dc:\u00bd\u00d3\u00ca\u00d5\u00b3\u00a4\u00b6\u00c8\u00d3\u00eb\u00b7\u00a2\u00cb\u00cd\u00b3\u00a4\u00b2\u00bb\u00d2\u00bb\u00d6\u00c2",out);
                return -2;
	        }
		}
		catch(Exception ex)
		{
			logger.debug("\u00bd\u00d3\u00ca\u00d5\u00ce\u00c4\u00bc\u00fe\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed\u00a3\u00ba"+ex.toString());
			try {
				if (f != null) f.close();
			} catch (Exception e2) {
				// the transfer has already failed
			}
		}
        
		// Reached only after an exception, and in that case no reply is sent to the peer.
		return -1;
	}

}

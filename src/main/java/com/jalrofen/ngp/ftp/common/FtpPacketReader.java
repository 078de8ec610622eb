/*
 * Moves FtpPacket frames over socket streams. read takes the six length digits, then exactly that
 * many more bytes into one fixed buffer, and lets FtpPacket.unpack parse it. sendMSG builds a
 * packet from a type and a UTF-8 message and writes it with one flush. Every failure is logged and
 * returned as -1.
 */
package com.jalrofen.ngp.ftp.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class FtpPacketReader {
	
	private static final Logger logger=Logger.getLogger(FtpPacketReader.class);
	
	public int read(InputStream in,FtpPacket fp){
		if(in==null){
			logger.debug("\u00ce\u00de\u00b7\u00a8\u00b4\u00d3\u00cd\u00f8\u00c2\u00e7\u00b6\u00c1\u00c8\u00a1\u00ca\u00fd\u00be\u00dd");
			return -1;
		}
		// A packet created here is not handed back, so callers must pass the FtpPacket they want
		// filled.
		if(fp==null)fp=new FtpPacket();
		try{
			// 1040 bytes holds the length field, the head and a full body; the whole buffer, not
			// only the bytes read, goes to unpack.
			int bufLen=FtpPacket.PACKET_BODY_LEN+FtpPacket.PACKET_HEAD_LEN+FtpPacket.PACKET_LEN_LEN;
			byte[] buf=new byte[bufLen];
			//读6字节报文头时出错
			if(readBuf(in,buf,0,FtpPacket.PACKET_LEN_LEN)<0){
				logger.debug("\u00b6\u00c16\u00d7\u00d6\u00bd\u00da\u00b1\u00a8\u00ce\u00c4\u00cd\u00b7\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed]");
				return -1;	
			}
			int reqLen=0;
			try{
				// The six bytes are decoded with the platform charset and must be plain digits.
				reqLen=Integer.parseInt(new String(buf,0,FtpPacket.PACKET_LEN_LEN));
			}catch(Exception e){
				logger.debug("\u00bd\u00ab6\u00d7\u00d6\u00bd\u00da\u00cd\u00b7\u00d7\u00aa\u00ce\u00aa\u00b0\u00fc\u00b3\u00a4\u00b6\u00c8\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed"+e.toString());
				return -1;
			}
			//读包体时候出错
			if(readBuf(in,buf,FtpPacket.PACKET_LEN_LEN,reqLen)<0){
				logger.debug("socket\u00b0\u00b4\u00b0\u00fc\u00cd\u00b7\u00b8\u00f8\u00b6\u00a8\u00b3\u00a4\u00b6\u00c8("+reqLen+")\u00b6\u00c1\u00ca\u00fd\u00be\u00dd\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed");
				logger.debug("\u00ca\u00d5\u00b5\u00bd\u00b0\u00fc\u00ce\u00aa:["+new String(buf,"ISO-8859-1")+"]");
				return -1;
			}
			//解包失败
			if(fp.unpack(buf)<0){
				logger.debug("\u00bd\u00e2\u00b0\u00fc\u00b3\u00f6\u00b4\u00ed");
				return -1;
			}
			return 0;
		}catch(Exception e){
			logger.debug("\u00bd\u00d3\u00ca\u00d5\u00ca\u00fd\u00be\u00dd\u00b0\u00fc\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed:"+e.toString());
			return -1;
		}
	}
	
	public int sendMSG(String type,String msg,OutputStream out){
		try{
			FtpPacket p=new FtpPacket();
			p.packetHead=type.getBytes("ISO-8859-1");
			p.packetBody=msg.getBytes("UTF-8");
			// For example, a 17-byte path gives packetLen 27 and 33 bytes on the wire.
			p.packetLen=FtpPacket.PACKET_HEAD_LEN+p.packetBody.length;
			byte[] buf=p.pack();
			if(buf==null){
				logger.debug("\u00b4\u00f2\u00b0\u00fc\u00d3\u00a6\u00b4\u00f0\u00cf\u00fb\u00cf\u00a2\u00ca\u00a7\u00b0\u00dc"+p.toString());
				return -1;
			}
			out.write(buf,0,p.packetLen+FtpPacket.PACKET_LEN_LEN);
			out.flush();
			return 0;
		}catch(Exception e){
			logger.debug("\u00b7\u00a2\u00cb\u00cd\u00d3\u00a6\u00b4\u00f0\u00cf\u00fb\u00cf\u00a2\u00ca\u00a7\u00b0\u00dc:"+e.toString());
			return -1;
		}
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked. It returns -1 if the stream ends
	 * before reqLen bytes arrive. A reqLen of 0 reads nothing and succeeds.
	 */
	private int readBuf(InputStream in,byte[] data,int begPos,int reqLen){
		int curLen=0;
		int retLen=0;
		try{
			do{
				retLen=in.read(data,curLen+begPos,reqLen-curLen);
				//读取socket数据时步肯定
				if(retLen<0){
					logger.debug("socket\u00b0\u00b4\u00b0\u00fc\u00cd\u00b7\u00b8\u00f8\u00b6\u00a8\u00b3\u00a4\u00b6\u00c8("+reqLen+")\u00b6\u00c1\u00ca\u00fd\u00be\u00dd\u00b7\u00b5\u00bb\u00d8["+curLen+"]");
					logger.debug("\u00ca\u00d5\u00b5\u00bd\u00b0\u00fc\u00ce\u00aa:["+new String(data,"ISO-8859-1")+"]");
					return -1;
				}
				curLen+=retLen;
			}while(curLen<reqLen);
			return 0;
		}catch(Exception e){
			logger.debug("socket\u00b0\u00b4\u00b0\u00fc\u00cd\u00b7\u00b8\u00f8\u00b6\u00a8\u00b3\u00a4\u00b6\u00c8("+curLen+")\u00b6\u00c1\u00ca\u00fd\u00be\u00dd\u00b7\u00b5\u00bb\u00d8["+reqLen+"]\u00ca\u00b1\u00b7\u00a2\u00c9\u00fa\u00d2\u00ec\u00b3\u00a3:"+e.toString());
			try{
				logger.debug("\u00ca\u00d5\u00b5\u00bd\u00b0\u00fc\u00ce\u00aa(ISO-8859-1):["+new String(data,"ISO-8859-1")+"]");
			}catch(UnsupportedEncodingException e2){
				logger.debug("\u00ca\u00d5\u00b5\u00bd\u00b0\u00fc\u00ce\u00aa(\u00c6\u00bd\u00cc\u00a8\u00c4\u00ac\u00c8\u00cf\u00b1\u00e0\u00c2\u00eb):["+new String(data)+"]");
			}
			return -1;
		}
	}
	
}

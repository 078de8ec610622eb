/*
 * Frames messages as a six-digit, zero-padded length, then a ten-byte head and an optional body;
 * the length counts head plus body but not itself. pack turns the public fields into bytes for
 * sending, and unpack fills them back from a received buffer. Both log failures and return null or
 * -1 instead of throwing.
 */
package com.jalrofen.ngp.ftp.common;

import org.apache.log4j.Logger;

public class FtpPacket {
	
	private static final Logger logger=Logger.getLogger(FtpPacket.class);
		
	public int packetLen=0;
	public byte[] packetHead=null;
	public byte[] packetBody=null;
	
	public static int PACKET_LEN_LEN=6;
	public static int PACKET_HEAD_LEN=10;
	/**
	 * Largest body that FtpPacketReader's receive buffer holds; pack does not check it.
	 */
	public static int PACKET_BODY_LEN=1024;
	
	/**
	 * Copies at most len bytes, limited by the room left in tar after tarPos and the bytes left in
	 * src after srcPos; a count that comes out negative copies nothing.
	 */
	public void byteCopy(byte[] tar,byte[] src,int tarPos,int srcPos,int len){
		int tarLen=tar.length - tarPos;
		int srcLen=src.length - srcPos;
		int ulen=(tarLen<srcLen)?tarLen:srcLen;
		ulen=(ulen<len)?ulen:len;
		for(int i=0;i<ulen;i++)tar[i+tarPos]=src[i+srcPos];
	}
		
	public byte[] pack(){
		byte[] ret=null;
		// The output size comes from the body array's length, not from packetLen.
		if(packetBody==null){
			ret=new byte[PACKET_LEN_LEN+PACKET_HEAD_LEN];
		}else{
			ret=new byte[PACKET_LEN_LEN+PACKET_HEAD_LEN+packetBody.length];
		}
		String strLen=packetLen+"";
		// For example, packetLen 27 becomes "000027".
		while(strLen.length()<PACKET_LEN_LEN){
			strLen="0"+strLen;
		}
		if(packetHead==null){
			logger.debug("\u00b4\u00f2\u00b0\u00fc\u00ca\u00a7\u00b0\u00dc\u00a3\u00ac\u00b1\u00a8\u00ce\u00c4\u00cd\u00b7\u00ce\u00aa\u00bf\u00d5");
			return null; 
		}
		if(packetHead.length!=PACKET_HEAD_LEN){
			logger.debug("\u00b4\u00f2\u00b0\u00fc\u00ca\u00a7\u00b0\u00dc\u00a3\u00ac\u00b1\u00a8\u00ce\u00c4\u00cd\u00b7\u00b3\u00a4\u00b6\u00c8\u00b2\u00bb\u00ce\u00aa"+PACKET_HEAD_LEN+".["+new String(packetHead)+"]");
			return null;
		}
		try{
			//报文长度
			byteCopy(ret, strLen.getBytes("ISO-8859-1"), 0, 0, PACKET_LEN_LEN);
			//报文头
			byteCopy(ret, packetHead, PACKET_LEN_LEN, 0, PACKET_HEAD_LEN);
			//报文体
			if(packetBody!=null){
				// For a 17-byte body with packetLen 27, the requested count is 31, but byteCopy
				// limits it to the 17 bytes both arrays hold.
				byteCopy(ret,packetBody, PACKET_LEN_LEN + PACKET_HEAD_LEN,0, packetLen -PACKET_LEN_LEN+PACKET_HEAD_LEN);
			}
			logger.debug("\u00b4\u00f2\u00b0\u00fc\u00b3\u00c9\u00b9\u00a6"+this.toString());
			return ret;
		}catch(Exception e){
			logger.debug("\u00b4\u00f2\u00b0\u00fc\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed\u00a3\u00ba"+e.toString());
			return null;
		}
	}

	/**
	 * 返回：0成功，非0失败
	 */
	public  int unpack(byte[] ba){
		if(null==ba) {
			logger.debug("\u00bd\u00e2\u00b0\u00fc\u00b3\u00f6\u00b4\u00ed\u00a3\u00ac\u00b4\u00ab\u00c8\u00eb\u00ca\u00fd\u00be\u00dd\u00ce\u00aa\u00bf\u00d5");
			return -1;
		}
		if(PACKET_LEN_LEN + PACKET_HEAD_LEN > ba.length) {
			logger.debug("\u00bd\u00e2\u00b0\u00fc\u00b3\u00f6\u00b4\u00ed\u00a3\u00ac\u00b1\u00a8\u00ce\u00c4\u00b3\u00a4\u00b6\u00c8\u00d0\u00a1\u00d3\u00da" + (PACKET_LEN_LEN + PACKET_HEAD_LEN));
			return -1;
		}
		try{
			//报文长度
			packetLen = Integer.parseInt(new String(ba, 0, PACKET_LEN_LEN,"ISO-8859-1"));
			
			// The buffer must hold packetLen plus the six length digits, so FtpPacketReader's
			// 1040-byte buffer accepts lengths up to 1034.
			if(packetLen + PACKET_LEN_LEN > ba.length) {
				logger.debug("\u00bd\u00e2\u00b0\u00fc["+new String(ba)+"]\u00ca\u00a7\u00b0\u00dc :\u00ca\u00d5\u00b5\u00bd\u00b3\u00a4\u00b6\u00c8\u00d0\u00a1\u00d3\u00da\u00b7\u00a2\u00cb\u00cd\u00b3\u00a4\u00b6\u00c8");
				return -1;
			}
			
			//报文头
			packetHead=new byte[PACKET_HEAD_LEN];
			byteCopy(packetHead,ba, 0,PACKET_LEN_LEN,PACKET_HEAD_LEN);
			//报文体
			if(packetLen > PACKET_HEAD_LEN){
				packetBody=new byte[packetLen-PACKET_HEAD_LEN];
				byteCopy(packetBody, ba,0,PACKET_LEN_LEN + PACKET_HEAD_LEN,packetLen-PACKET_HEAD_LEN);
			}else{
				packetBody=null;
			}
			logger.debug("\u00bd\u00e2\u00b0\u00fc\u00b3\u00c9\u00b9\u00a6"+this.toString());
			return 0;
		} catch (Exception e) {
			logger.debug("\u00bd\u00e2\u00b0\u00fc["+new String(ba)+"]\u00ca\u00a7\u00b0\u00dc :"+e.toString());		
			return -1;			
		}
	}
	
	public String toString(){
		String str="\n";
		str+="\n\u00b1\u00a8\u00ce\u00c4\u00b3\u00a4\u00b6\u00c8\u00a3\u00ba["+packetLen+"]";
		if(packetHead==null){
			str+="\n\u00b1\u00a8\u00ce\u00c4\u00cd\u00b7 \u00a3\u00banull";
		}else{
			str+="\n\u00b1\u00a8\u00ce\u00c4\u00cd\u00b7 \u00a3\u00ba["+packetHead.length+"]["+new String(packetHead)+"]";
		}
		if(packetBody==null){
			str+="\n\u00b1\u00a8\u00ce\u00c4\u00cc\u00e5 \u00a3\u00banull";
		}else{
			str+="\n\u00b1\u00a8\u00ce\u00c4\u00cc\u00e5 \u00a3\u00ba["+packetBody.length+"]["+new String(packetBody)+"]";
		}
		return str;
	}
	
}

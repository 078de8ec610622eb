/*
 * Client side of a small file exchange that uses one TCP connection per call. put and get store
 * the target host, port and timeout in fields, and openNet connects using them. dealPut or dealGet
 * then sends a request packet naming the remote file and reads the reply packet. If the reply's
 * head is all zeros, they hand the streams to SendFile or ReceiveFile. Every path ends in
 * closeNet, and the outcome is reduced to 0, NET_ERROR or FILE_ERROR.
 */
package com.jalrofen.ngp.ftp.client;

import com.jalrofen.ngp.ftp.common.FtpPacket;
import com.jalrofen.ngp.ftp.common.FtpPacketReader;
import com.jalrofen.ngp.ftp.common.ReceiveFile;
import com.jalrofen.ngp.ftp.common.SendFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class FtpTool {
	
	private static final Logger logger=Logger.getLogger(FtpTool.class);
	
	/**
	 * Failures before a connection exists give NET_ERROR; every later failure gives FILE_ERROR.
	 */
	public static int NET_ERROR=-1;
	public static int FILE_ERROR=-2;
	
	/**
	 * Replaced by a fresh Socket in each openNet; netIn and netOut are its streams and keep their
	 * values after closeNet.
	 */
	private Socket socket=new Socket();
	private InputStream netIn=null;
	private OutputStream netOut=null;
	private String ip="";
	private int port=0;
	private int timeOut=30;
	
	public int put(String localFile,String remoteFile,String ip,int port,int timeOut){
		this.ip=ip; this.port=port; this.timeOut=timeOut;
		if(openNet()<0){
			closeNet();
			return NET_ERROR;
		}
		logger.debug("\u00cd\u00f8\u00c2\u00e7\u00c1\u00ac\u00bd\u00d3\u00bd\u00a8\u00c1\u00a2!");
		// Any non-negative transfer result counts as success, so only negative values map to
		// FILE_ERROR.
		if(dealPut(localFile,remoteFile)<0){
			closeNet();
			return FILE_ERROR;
		}
		logger.debug("\u00ce\u00c4\u00bc\u00fe\u00b4\u00ab\u00ca\u00e4\u00b3\u00c9\u00b9\u00a6");
		closeNet();
		return 0;
	}
	
	public int get(String remoteFile,String localFile,String ip,int port,int timeOut){
		this.ip=ip; this.port=port; this.timeOut=timeOut;
		if(openNet()<0){
			closeNet();
			return NET_ERROR;
		}
		logger.debug("\u00cd\u00f8\u00c2\u00e7\u00c1\u00ac\u00bd\u00d3\u00bd\u00a8\u00c1\u00a2!");
		if(dealGet(remoteFile,localFile)<0){
			closeNet();
			return FILE_ERROR;
		}
		logger.debug("\u00ce\u00c4\u00bc\u00fe\u00b4\u00ab\u00ca\u00e4\u00b3\u00c9\u00b9\u00a6");
		closeNet();
		return 0;
	}
	
	private int dealPut(String localFile,String remoteFile){
		FtpPacketReader pr=new FtpPacketReader();
		FtpPacket recv=new FtpPacket();
		// The type is padded to ten characters because pack refuses any head that is not exactly
		// PACKET_HEAD_LEN bytes.
		if(pr.sendMSG("PUTFILE   ", remoteFile, netOut)<0){
			logger.debug("\u00b7\u00a2\u00cb\u00cd\u00c7\u00eb\u00c7\u00f3\u00ca\u00a7\u00b0\u00dc");
			return -2;
		}
		if(pr.read(netIn,recv)<0){
			logger.debug("\u00b6\u00c1\u00c8\u00a1\u00c7\u00eb\u00c7\u00f3\u00d3\u00a6\u00b4\u00f0\u00ca\u00a7\u00b0\u00dc");
			return -2;
		}
		try{
			// An all-zero head means the request was accepted; any other head is a refusal, and
			// its body is logged as the reason. A refusal with no body leaves packetBody null, so
			// building the log string throws and the catch still returns -2.
			if("0000000000".equals(new String(recv.packetHead,"ISO-8859-1"))){
				//表明是可以接收
				SendFile sf=new SendFile();
				return sf.send(localFile,netOut,netIn);
			}
			logger.debug("\u00c7\u00eb\u00c7\u00f3\u00b1\u00bb\u00be\u00dc\u00be\u00f8:"+new String(recv.packetBody,"ISO-8859-1"));
			return -2;
		}catch(Exception e){
			logger.debug("\u00ce\u00de\u00d0\u00a7\u00b5\u00c4\u00d3\u00a6\u00b4\u00f0:"+recv.toString()+"\n"+e.toString());
			return -2;
		}
	} 
	
	private int dealGet(String remoteFile,String localFile){
		FtpPacketReader pr=new FtpPacketReader();
		FtpPacket recv=new FtpPacket();
		if(pr.sendMSG("GETFILE   ", remoteFile, netOut)<0){
			logger.debug("\u00b7\u00a2\u00cb\u00cd\u00c7\u00eb\u00c7\u00f3\u00ca\u00a7\u00b0\u00dc");
			return -2;
		}
		if(pr.read(netIn,recv)<0){
			logger.debug("\u00b6\u00c1\u00c8\u00a1\u00c7\u00eb\u00c7\u00f3\u00d3\u00a6\u00b4\u00f0\u00ca\u00a7\u00b0\u00dc");
			return -2;
		}
		try{
			if("0000000000".equals(new String(recv.packetHead,"ISO-8859-1"))){
				//表明是可以发送
				ReceiveFile rf=new ReceiveFile();
				return rf.save(localFile,netOut,netIn);
			}
			logger.debug("\u00c7\u00eb\u00c7\u00f3\u00b1\u00bb\u00be\u00dc\u00be\u00f8:"+new String(recv.packetBody,"ISO-8859-1"));
			return -2;
		}catch(Exception e){
			logger.debug("\u00ce\u00de\u00d0\u00a7\u00b5\u00c4\u00d3\u00a6\u00b4\u00f0:"+recv.toString()+"\n"+e.toString());
			return -2;
		}
	}
	
	private int openNet(){
		try{
			//a closed socket cannot be reconnected
			socket=new Socket();
			// timeOut is in seconds and is turned into milliseconds here; a value of 0 waits
			// without limit, both here and for later reads.
			socket.connect(new InetSocketAddress(ip,port),1000*timeOut);
			netIn=socket.getInputStream();
			netOut=socket.getOutputStream();
			// A silent server then makes each blocking read throw after timeOut seconds, and
			// FtpPacketReader turns that into -1.
			socket.setSoTimeout(1000*timeOut);
			return 0;
		}catch(Exception e){
			logger.debug("\u00b4\u00f2\u00bf\u00aa\u00cd\u00f8\u00c2\u00e7\u00c1\u00ac\u00bd\u00d3\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed:"+e.toString());
		}
		return -1;
	}
	
	/**
	 * Returns -1 at the first close that throws and skips the rest; put and get ignore the result.
	 */
	private int closeNet(){
		try{
			if(netIn!=null)netIn.close();
		}catch(Exception e){
			logger.debug("\u00b9\u00d8\u00b1\u00d5\u00cd\u00f8\u00c2\u00e7\u00c1\u00ac\u00bd\u00d3\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed:"+e.toString());
			return -1;
		}
		try{
			if(netOut!=null)netOut.close();
		}catch(Exception e){
			logger.debug("\u00b9\u00d8\u00b1\u00d5\u00cd\u00f8\u00c2\u00e7\u00c1\u00ac\u00bd\u00d3\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed:"+e.toString());
			return -1;
		}
		try{
			if(socket!=null)socket.close();
		}catch(Exception e){
			logger.debug("\u00b9\u00d8\u00b1\u00d5\u00cd\u00f8\u00c2\u00e7\u00c1\u00ac\u00bd\u00d3\u00ca\u00b1\u00b3\u00f6\u00b4\u00ed:"+e.toString());
			return -1;
		}
		return 0;
	}
	
}

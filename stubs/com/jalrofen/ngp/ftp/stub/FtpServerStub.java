/*
 * Stand-in for the file transfer server that FtpTool connects to, which is not part of this
 * project. It is built on the project's own FtpPacketReader, SendFile and ReceiveFile, and is
 * compiled with the tests only, never into the main jar.
 */
package com.jalrofen.ngp.ftp.stub;

import com.jalrofen.ngp.ftp.common.FtpPacket;
import com.jalrofen.ngp.ftp.common.FtpPacketReader;
import com.jalrofen.ngp.ftp.common.ReceiveFile;
import com.jalrofen.ngp.ftp.common.SendFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class FtpServerStub {

	private static final Logger logger=Logger.getLogger(FtpServerStub.class);

	/** Listens on this machine on the port given as first argument (9500 when none). */
	public static void main(String[] args) throws IOException {
		int port=(args.length>0)?Integer.parseInt(args[0]):9500;
		serve(new ServerSocket(port,50,InetAddress.getLoopbackAddress()));
	}

	/** Serves one connection after another until the server socket is closed. */
	public static void serve(ServerSocket server){
		while(!server.isClosed()){
			try(Socket socket=server.accept()){
				handle(socket.getInputStream(),socket.getOutputStream());
			}catch(IOException e){
				logger.debug("connection ended: "+e);
			}
		}
	}

	/** Reads one request, answers it and runs the transfer; remote paths are used as given. */
	private static void handle(InputStream in,OutputStream out) throws IOException {
		FtpPacketReader pr=new FtpPacketReader();
		FtpPacket request=new FtpPacket();
		if(pr.read(in,request)<0)return;
		String head=new String(request.packetHead,"ISO-8859-1");
		String path=(request.packetBody==null)?"":new String(request.packetBody,"UTF-8");
		if("PUTFILE   ".equals(head)){
			pr.sendMSG("0000000000","",out);
			new ReceiveFile().save(path,out,in);
		}else if("GETFILE   ".equals(head)&&new File(path).isFile()){
			pr.sendMSG("0000000000","",out);
			new SendFile().send(path,out,in);
		}else{
			pr.sendMSG("00000000-1","refused ["+head+"] "+path,out);
		}
	}
}

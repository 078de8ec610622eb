package com.jalrofen.ngp.ftp.client;

import java.util.Date;

public class FtpClient {
	
	public static void main(String[] args) {
		FtpTool ft=new FtpTool();
		
		//上传一个文件
		//ftp put 本地文件   远程文件  ip  port timeout
		System.out.println("\u00bf\u00aa\u00ca\u00bc\u00b7\u00a2\u00ce\u00c4\u00bc\u00fe ["+new Date()+"]");
		int ret=ft.put("C:/t1.txt", "p:/work/ngp/t.txt", "127.0.0.1", 9500, 30);
		System.out.println("\u00b7\u00a2\u00ce\u00c4\u00bc\u00fe\u00cd\u00ea\u00b3\u00c9 ["+new Date()+"]");
		// 0 means success, -1 a failed connection and -2 any failure after connecting.
		System.out.println(ret);
		
		//ftp get 远程文件    本地文件  ip  port timeout
		System.out.println("\u00bf\u00aa\u00ca\u00bc\u00ca\u00d5\u00ce\u00c4\u00bc\u00fe ["+new Date()+"]");
		ret=ft.get("p:/work/ngp/t.txt", "c:/t2.txt", "127.0.0.1", 9500, 30);
		System.out.println("\u00ca\u00d5\u00ce\u00c4\u00bc\u00fe\u00cd\u00ea\u00b3\u00c9 ["+new Date()+"]");
		System.out.println(ret);
	}
	
}

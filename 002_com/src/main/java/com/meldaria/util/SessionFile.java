/*
 * Wraps a byte array as a commons-fileupload disk item that keeps content in memory up to a
 * 10240-byte threshold and spills beyond it to a temp file in a viewerfile folder under the JBoss
 * temp dir. The constructor is private, so createSessionFile is the only way to build one here: it
 * resolves or creates that folder, writes every byte through the item's output stream and closes
 * it before returning. The email flag is separate state set after creation.
 */
package com.meldaria.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Classe pra ser salvo na sessão do usuario
 * 
 *
 */
public class SessionFile extends DiskFileItem implements Serializable{

	private static final String VIEWER_FILE_DIR_NAME = "viewerfile";
	private static final int MAX_FILE_SIZE = 10240;
	
	private boolean canSendViaEmail;
	
	
	private SessionFile(String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold, File repository) throws IOException{
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
	}

	public void setCanSendViaEmail(boolean canSend) throws Exception{
		this.canSendViaEmail = canSend;
	}
	
	public boolean isCanSendViaEmail() {
		return canSendViaEmail;
	}
	
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] bytes) throws IOException{
		
		SessionFile file = new SessionFile(null, contentType, false, fileName, MAX_FILE_SIZE, getTempViewerFileDir());
		
		OutputStream output = null;
		// The finally block closes the stream even if the write fails, so the item is never
		// returned with an open stream.
		try{
			 output = file.getOutputStream();
			 output.write(bytes);
			 output.flush();
			 
		}finally{
			if (output != null){
				 output.close();
			 }
		}
		return file;
	}
	
	
	public static File getTempViewerFileDir(){
		String jbossTempDir = System.getProperty("jboss.server.temp.dir");
		
		File tempFolder = new File(jbossTempDir+File.separator+VIEWER_FILE_DIR_NAME);
		// Creates the folder on the first call, and later calls reuse it.
		if (!tempFolder.exists()){
			tempFolder.mkdir();
		}
		
		return tempFolder;
	}
	
	
}

/*
 * Builds zip archives in three ways: in memory from a name-to-bytes map or from a single entry, on
 * disk from a whole directory tree, and entry by entry into a stream the caller owns. zipDirectory
 * gathers absolute paths depth-first through recListFiles and recursiveFileFind. It cuts a prefix
 * from each path to form the entry name and streams only regular files into the archive.
 */
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Initial capacity of the in-memory archives and buffer size for copying in putZipEntry.
	 */
	private static final int BUFF_SIZE = 1024;

	//Teste
	public static void main(String[] args) throws Exception {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		entries.put("/teste/arq1.txt", "conteudo do arquivo 1".getBytes());
		entries.put("/teste/pasta2/arq2.txt", "conteudo do arquivo 2".getBytes());
		entries.put("/teste/pasta2/pasta3/arq3.txt", "conteudo do arquivo 3".getBytes());

		// Test that writes three entries to a fixed local path; its folder must already exist.
		FileOutputStream fos = new FileOutputStream(new File("d:/temp/exemplo.zip"));
		fos.write(zip(entries));
		fos.flush();
		fos.close();

	}
	
	/**
	 * Keys become entry names exactly as given, leading slash included, in the map's iteration
	 * order.
	 */
	public static byte[] zip(Map<String, byte[]> entriesNamesAndContents) throws Exception{
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
		ZipOutputStream zos = new ZipOutputStream(byteArray);
		
		Iterator<Map.Entry<String, byte[]>> mapIte = entriesNamesAndContents.entrySet().iterator();
		while (mapIte.hasNext()) {
			Map.Entry<String, byte[]> entry = mapIte.next();
			zos.putNextEntry(new ZipEntry(entry.getKey()));
			zos.write(entry.getValue());
			zos.flush();
			zos.closeEntry();	
		}
		
		// Closing writes the archive's trailing directory into byteArray, so toByteArray must come
		// after it or the result is incomplete.
		zos.close();
		return byteArray.toByteArray();
	}
	
	public static byte[] zip(String entryName, byte[] content) throws IOException {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
		ZipOutputStream zos = new ZipOutputStream(byteArray);
		
		zos.putNextEntry(new ZipEntry(entryName));
		zos.write(content);
		zos.flush();
		zos.closeEntry();
		
		zos.close();
		return byteArray.toByteArray();
	}

	public static void zipDirectory(File dir, String zipFilePath, boolean includeRoot) throws IOException {
		byte[] buffer = new byte[2048];

		List<String> fileNames = recListFiles(dir);
		// Inclui o proprio diretorio raiz
		fileNames.add(dir.getAbsolutePath());
		
		FileOutputStream fos = new FileOutputStream(zipFilePath);
		ZipOutputStream zos = new ZipOutputStream(fos);

		int offset;
		if(includeRoot) {
			// With includeRoot, cutting the absolute parent path plus one separator keeps the root
			// folder's name as the first path element. Otherwise names start below the root.
			offset = dir.getAbsoluteFile().getParent().length() + 1;
		}else {
			// For dir /data/docs, offset is 11, so /data/docs/a/b.txt becomes a\b.txt. With
			// includeRoot the offset is 6 and the name becomes docs\a\b.txt. The root is removed
			// here because substring(11) on its 10-character path would throw.
			offset = dir.getAbsolutePath().length() + 1;
			fileNames.remove(dir.getAbsolutePath());
		}
		// Percorre as entradas que serão inclusas no zip e adiciona ao outputStream.
		for (String fileName : fileNames) {
			String normalizedFileName = fileName.substring(offset).replace("/", "\\");
			// Directories, the root included, get no entry of their own, so empty folders do not
			// appear in the archive.
			boolean isFile = new File(fileName).isFile();
			if (isFile) {
				ZipEntry ze = new ZipEntry(normalizedFileName);
				zos.putNextEntry(ze);
				InputStream in = new FileInputStream(fileName);
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				in.close();
			}
			zos.flush();
			zos.closeEntry();
		}
		zos.close();
		fos.close();
	}
	
	/**
	 * Throws when listFiles returns null, which happens when dir is not a directory or cannot be
	 * read.
	 */
	private static void recursiveFileFind(File dir, List<String> fileList) {
		File[] list = dir.listFiles();
		if (list == null) {
			throw new IllegalStateException("Não foi possível listar o diretório: " + dir.getAbsolutePath());
		}
		for (File file : list) {
			fileList.add(file.getAbsolutePath());
			if (file.isDirectory()) {
				recursiveFileFind(file, fileList);
			}
		}
	}

	private static List<String> recListFiles(File dir) {
		List<String> list = new ArrayList<String>();
		recursiveFileFind(dir, list);
		return list;
	}

	/**
	 * Neither the input stream nor zos is closed here; the caller must close both to finish the
	 * archive.
	 */
	public static void putZipEntry(ZipOutputStream zos, String entryName, InputStream entryInputStream) throws Exception {
		zos.putNextEntry(new ZipEntry(entryName));
		byte[] buff = new byte[BUFF_SIZE];
		int length;
		while ((length = entryInputStream.read(buff)) > 0) {
			zos.write(buff, 0, length);
		}
		zos.closeEntry();
	}

	public static void putZipEntry(ZipOutputStream zos, File file) throws Exception {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// Only the file name is used, so files with the same name in different folders collide
			// in one archive.
			putZipEntry(zos, file.getName(), fis);
			fis.close();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

	}

}

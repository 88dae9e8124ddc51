/*
 * Static helpers read a whole stream, file or reader into a string, read one serialized object
 * from a file, and write a string to a file. Every string read goes through readStringFromReader,
 * which closes the reader and trims the text.
 */
package com.meldaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class FileAndStreamUtils {
	private static final int DEFAUL_BLOCK_SIZE = 256;
	
	
	private FileAndStreamUtils(){};
	
	
	public static String readStringFromStream(InputStream inputStream, String charsetName) throws IOException{
		// An unknown or illegal charset name makes Charset.forName throw before anything is read.
		Reader reader = new InputStreamReader(inputStream, Charset.forName(charsetName));
		return readStringFromReader(reader);
	}
	
	public static String readStringFromStream(InputStream inputStream) throws IOException {
		// Uses the platform default charset, so the same bytes can decode differently on other
		// machines.
		Reader reader = new InputStreamReader(inputStream);
		return readStringFromReader(reader);
	}
	public static String readStringFromFile(String fileName) throws IOException{
	    File file = new File(fileName);
	    return readStringFromFile(file);
	}
	public static String readStringFromFile(File file) throws IOException {
		// FileReader also decodes with the platform default charset.
		Reader fileReader = new FileReader(file);
		return readStringFromReader(fileReader);
	}
	
	public static String readStringFromReader(Reader reader) throws IOException{
		return readStringFromReader(reader, DEFAUL_BLOCK_SIZE);
	}

	/**
	 * Reads blockSize characters at a time until read returns -1. The reader is closed even when
	 * reading fails, so callers cannot reuse it. Leading and trailing whitespace is trimmed, so
	 * the result is not an exact copy of the content.
	 */
	private static String readStringFromReader(Reader reader, int blockSize) throws IOException {
		StringBuffer readString = new StringBuffer(blockSize);
		char[] charBuf = new char[blockSize];
		int readChars =0;

		try {
			while((readChars = reader.read(charBuf))>0) {
				readString.append(charBuf, 0, readChars);
			}
		} finally {
			reader.close();
		}
		return readString.toString().trim();
	}

	/**
	 * Only the first object in the file is returned. The file stream is closed in finally even if
	 * readObject throws.
	 */
	public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
		FileInputStream inputStream = new FileInputStream(file);
		try {
			ObjectInputStream objectInput = new ObjectInputStream(inputStream);
			Object readObject = objectInput.readObject();
			objectInput.close();
			return readObject;
		} finally {
			inputStream.close();
		}
	}

	public static void writeStringToFile(String content, String filename) throws IOException{
		// FileWriter replaces any existing file and encodes with the platform default charset.
		Writer fileWriter = new FileWriter(filename);
		try {
			fileWriter.write(content);
		} finally {
			fileWriter.close();
		}
	}
}

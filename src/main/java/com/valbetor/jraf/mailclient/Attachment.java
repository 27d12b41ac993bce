package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.BimisFile;
import com.valbetor.jraf.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.codec.binary.Base64;

/**
 * This class represents a mail attachment whose data is kept in a temporary
 * file.
 * <P>
 * The temporary data file creation fails silently; that does not generate any
 * exception, but the log file will contain the error message.
 */
public class Attachment implements DataSource {

	private static Log log = new Log(Attachment.class);

	private String fileName; // Attachment file name
	private File data = null; // filedata will be stored on temporary file

	/**
	 * @param fileName
	 *            Attachment file name, that will be used for streaming
	 */
	public Attachment(String fileName) {
		try {
			data = new File(fileName);
			// The parameter is replaced by the absolute path, so the stored name is the last
			// segment of the resolved path.
			fileName = data.getAbsolutePath();
		} catch (Exception ex) {
			log.logDebug("Not a valid attachment file.");
			log.logError(ex.getMessage());
			data = null;
		}

		char separator = File.separatorChar;

		// strip the file name only from the path
		if (fileName.lastIndexOf(separator) >= 0) {
			setFileName(fileName.substring(fileName.lastIndexOf(separator) + 1));
		} else {
			setFileName(fileName);
		}

	}

	/**
	 * Creates an attachment by copying the given stream into a temporary file.
	 * 
	 * @param fileName
	 *            Attachment file name, used for mail streaming
	 * @param in
	 *            Attachment file input stream
	 * @throws BimisException
	 */
	public Attachment(String fileName, InputStream in) throws BimisException {
		setFileName(fileName);

		try {
			// createTmpData returns null if the temp file cannot be made; the FileOutputStream
			// below then throws, and this is rethrown as a BimisException.
			data = createTmpData();

			byte[] block = new byte[1024];
			int read = 0;
			FileOutputStream out = new FileOutputStream(data);
			BimisFile.copyStream(in, out, 1024, true);

			out.close();

		} catch (Exception ex) {
			data = null;
			throw new BimisException("Attachment()", ex);
		}
	}

	/**
	 * This constructor for accepting BimisFile structure
	 * 
	 * @param bf
	 *            BimisFile structure
	 * @throws BimisException
	 */
	public Attachment(BimisFile bf) throws BimisException {
		this(bf.getName(), bf.getFileDataAsStream());
	}

	/**
	 * This constructor will used to create Attachment structure by file name,
	 * and byte array File Data
	 * 
	 * @param fileName
	 *            Attachment file name
	 * @param data
	 *            Attachment data
	 */
	public Attachment(String fileName, byte[] data) {
		setFileName(fileName);
		// data is still null here, so the bytes go into a new temp file.
		setFileData(data);
	}

	/** This constructor will create empty Attachment structure */
	public Attachment() {
	}

	/**
	 * To create empty temp file, for temporary data storage
	 * 
	 * @return temporary file
	 */
	private static File createTmpData() {
		File newdata = null;
		try {
			// A null suffix makes the JDK use ".tmp". deleteOnExit removes the file only when the
			// JVM terminates normally.
			newdata = File.createTempFile("mail", null); // to open
			// temp.file
			newdata.deleteOnExit(); // delete the file on exit

		} catch (IOException e) {
			log.logError(e.getMessage());

		}
		// Null on failure; callers that catch and log then fail silently, as the class comment
		// says.
		return newdata;
	}

	/**
	 * Get the attachment file name
	 * 
	 * @return file name without path
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Set the attachment file name
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Recieve file data
	 * 
	 * @return File data byte array
	 */
	public byte[] getFileData() {
		byte[] ret = null;

		try {
			InputStream fis = this.getInputStream();
			if (fis == null)
				return null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BimisFile.copyStream(fis, baos, 1024, true);

			fis.close();

			ret = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			log.logError(e.getMessage());
		}
		return ret;
	}

	/**
	 * Recieve the attachment file contents as input stream
	 * 
	 * @return the file input stream, or null
	 */
	@Override
	public InputStream getInputStream() {
		// Null when there is no backing file or it cannot be read; getFileData then returns null
		// too.
		if (data == null || !data.exists() || !data.canRead())
			return null;

		InputStream is = null;
		try {
			is = new FileInputStream(data);
		} catch (FileNotFoundException e) {
			log.logError(e.getMessage());
		}
		return is;
	}

	/**
	 * Set the new attachment file data
	 * 
	 * @param indata
	 *            New data file
	 */
	public void setFileData(byte[] indata) {
		// An existing backing file is reused and overwritten, including a file given to the path
		// constructor.
		data = (data == null) ? createTmpData() : data;
		try {
			FileOutputStream fos = new FileOutputStream(data);
			fos.write(indata);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			log.logError(e.getMessage());
		}
	}

	/**
	 * Use this method to set encoded data to Attachment structure, by filename
	 * and encoded file data
	 * 
	 * @param filename
	 *            File name
	 * @param encodedata
	 *            Encoded file data
	 * @throws BimisException
	 */
	public void setEncodeFileData(String filename, String encodedata)
			throws BimisException {
		try {
			fileName = filename;
			// The string is turned into bytes with the platform default charset before Base64
			// decoding.
			setFileData(Base64.decodeBase64(encodedata.getBytes()));
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("Attachment.setEncodeFileData()");
				throw (BimisException) ex;
			} else
				throw new BimisException("Attachment.setEncodeFileData()", ex);
		}
	}

	/**
	 * Recieve File data as String
	 * 
	 * @return File data as String
	 * @throws BimisException
	 */
	public String getStringFileData() throws BimisException {
		FileReader fr = null;
		try {
			// getInputStream returns either a FileInputStream or null; null fails on the copy
			// below and is wrapped in a BimisException.
			FileInputStream fis = (FileInputStream) this.getInputStream();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BimisFile.copyStream(fis, baos, 1024, true);

			fis.close();

			fr = new FileReader(data);

			// FileReader uses the platform default charset, so the bytes are decoded with that
			// charset.
			return new String(baos.toByteArray(), fr.getEncoding());

		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex)
						.addPath("Attachment.getStringFileData()");
				throw (BimisException) ex;
			} else
				throw new BimisException("Attachment.getStringFileData()", ex);

		} finally {
			try {
				if (fr != null)
					fr.close();
			} catch (IOException e) {
				log.logError(e.getMessage());
			}
		}
	}

	public void printdata() {
	}

	/**
	 * String representation of class
	 */
	@Override
	public String toString() {
		return getFileName() + "(" + getSize() + " 字节)";
	}

	/**
	 * 返回附件大小
	 * 
	 * @returns 返回附件大小
	 */
	public int getSize() {
		// 0 when there is no backing file; File.length also gives 0 for a file that does not
		// exist.
		return data == null ? 0 : (int) data.length();
	}

	/*********************************************************
	 * Methods implemented from interface DataSource
	 *********************************************************/
	@Override
	public String getName() {
		return fileName;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {

		data = (data == null) ? createTmpData() : data;
		// Opening the stream truncates any data already in the file.
		FileOutputStream fos = new FileOutputStream(data);
		return fos;
	}

	@Override
	public String getContentType() {
		if (fileName == null)
			return null;

		String type = null;
		// The type comes from the file name's extension only; an unknown extension gives
		// "application/octet-stream".
		MimetypesFileTypeMap mftm = new MimetypesFileTypeMap();

		return mftm.getContentType(this.fileName);
	}
}

/*
 * Manages the server-side files behind offline mode. It builds a folder tree under MaximoHelper's
 * SQLite directory and derives the paths of process, completed, cache, lock and resource files
 * from it. Finished databases and attachment folders are zipped, AES-encrypted into the
 * destination folder, and their sources deleted. Doclink attachments are checked against type and
 * size limits in the webapp's offline/offlineconfig.xml and copied into a per-user attachment
 * folder. Resources listed in the offline config are packaged into a zip and fingerprinted by
 * concatenated MD5 checksums. Scheduler intervals are read from spring-emm.xml on the classpath.
 */
package com.fendaza.ezmaxmobile.offline.util;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.util.EZMaxMobileRegistryUtil;
import com.fendaza.ezmaxmobile.offline.model.EMMFile;
import com.fendaza.ezmaxmobile.offline.model.EMMFileCache;
import com.fendaza.ezmaxmobile.offline.model.OfflineConfig;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.Key;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class OfflineUtils {
	private static Log log = LogFactory.getLog(OfflineUtils.class);
	
	/**
	 * Folder names below are joined with File.separator by the path getters at the end of the
	 * class, e.g. the process folder is <sqlite dir>/offline/process.
	 */
	public static final String BASE_FOLDER_NAME = "offline";
	public static final String PROCESS_FOLDER_NAME = "process";
	public static final String COMP_FOLDER_NAME = "comp";
	public static final String RESOURCE_FOLDERNAME = "emmoffline";
	public static final String ATTACHMENT_UPLOAD_FOLDER_NAME = "emmdocupload";
	public static final String OFFLINEDBSCHEMA_FOLDERNAME = "dbschema";
	public static final String SAVEDQUERY_FOLDER_NAME = "xmlbackup";
	
	public static final String CACHE_FILENAME = "cache";
	public static final String TEMP_CACHE_FILENAME = "cache_temp";
	public static final String ATTACHMENT_FOLDER_NAME = "emmdoc";
	public static final String OFFLINE_CONFIG_FILENAME = "offlineconfig";
	/**
	 * Resolved once, when the class is loaded, through the MaximoHelper singleton, so that helper
	 * must already be usable the first time this class is touched.
	 */
	public static final String SAVEDQUERY_XML_FILENAME = MaximoHelper.getInstance().getStartCenterBackUpFileName();
	
	/**
	 * This is the file that createResourceStructure copies and that isValidDoclink and
	 * copyDoclinkAttachment parse, under the webapp's offline folder.
	 */
	public static final String OFFLINE_CONFIG_NAME = OFFLINE_CONFIG_FILENAME + ".xml";
	
	public static final String TEMP_FILE_EXT = ".tmp";
	public static final String LOCK_FILE_EXT = ".lck";
	public static final String ENCRYPTED_FILE_EXT = ".encrypted";
	public static final String DB_FILE_EXT = ".db";
	public static final String COMPRESS_FILE_EXT = ".zip";
	public static final String OFFLINE_CONFIG_FILE_EXT = ".xml";
	public static final String SAVEDQUERY_XML_FILE_EXT = ".xml";
	
	/**
	 * doCrypto turns the platform-default bytes of this string into the AES key, so encryption and
	 * decryption only round-trip when both use the same value.
	 */
	private static final String OFFLINE_KEY = "REPLACE_WITH_KEY";
	private static final String ENCRYPTION_ALG = "AES";
	/**
	 * One minute in milliseconds; cleanFolder multiplies it by MaximoHelper's SQLite delete
	 * interval, so an interval of 60 means files at least 3,600,000 ms old are removed.
	 */
	private static final long CLEANUP_FREQUENCY = 60*1000;
	
	public static final String INIT_REQUEST_TYPE = "INIT";
	public static final String DELTA_REQUEST_TYPE = "DELTA";
	public static final String ATTACHMENT_REQUEST_TYPE = "ATTACHMENT";
	
	/**
	 * These texts fill the MESSAGE field of copyDoclinkAttachment; the size and doctype texts
	 * begin with a space because they are appended after any earlier failure text.
	 */
	public static final String MESSAGE_ATTACHMENTS_ERROR_FILETYPE = "File type is not supported for offline use.";
	public static final String MESSAGE_ATTACHMENTS_ERROR_FILEEXIST = "File cannot be found.";
	public static final String MESSAGE_ATTACHMENTS_ERROR_FILESIZE = " File is too large.";
	public static final String MESSAGE_ATTACHMENTS_ERROR_NODOCTYPE = " Doctype is required.";
	
	
	/**
	 * Finds the repeatInterval property of the triggerForDBCache bean in spring-emm.xml and
	 * returns its value attribute as a raw string. Any failure, including a missing resource, a
	 * parse error or a missing node, ends in the catch, is logged, and yields null.
	 */
	public static String getCacheInterval() {
		String output = null;
		ClassLoader classLoader = OfflineUtils.class.getClassLoader();
		
		try {
			String filePath = "spring-emm.xml";
			// The resource URL path is percent-encoded, so it is URL-decoded before use as a file
			// path; a space arrives as %20, for example.
			String url = classLoader.getResource(filePath).getFile(); 
			File inputFile = new File(URLDecoder.decode(url, "UTF-8")); 
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			doc.getDocumentElement().normalize();
			
			XPath xPath =  XPathFactory.newInstance().newXPath();
			String expression = "/beans/bean[@id='triggerForDBCache']/property[@name='repeatInterval']";
			Node node = (Node) xPath.compile(expression).evaluate(doc, XPathConstants.NODE);
			output = node.getAttributes().getNamedItem("value").getNodeValue();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} 
		
		return output;
	}
	
	/**
	 * Same lookup as getCacheInterval, but for the triggerForOfflineDBCleanup bean; failures are
	 * logged and give null.
	 */
	public static String getCleanupInterval() {
		String output = null;
		ClassLoader classLoader = OfflineUtils.class.getClassLoader();
		
		try {
			String filePath = "spring-emm.xml";
			String url = classLoader.getResource(filePath).getFile(); 
			File inputFile = new File(URLDecoder.decode(url, "UTF-8")); 
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			doc.getDocumentElement().normalize();
			
			XPath xPath =  XPathFactory.newInstance().newXPath();
			String expression = "/beans/bean[@id='triggerForOfflineDBCleanup']/property[@name='repeatInterval']";
			Node node = (Node) xPath.compile(expression).evaluate(doc, XPathConstants.NODE);
			output = node.getAttributes().getNamedItem("value").getNodeValue();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} 
		
		return output;
	}

	/**
	 * Returns true only when offlineconfig.xml allows both the file's extension and its size.
	 * filename is treated as a filesystem path for the size check. Parse and I/O failures are
	 * logged and count as not valid.
	 */
	public static boolean isValidDoclink(ServletContext context, String filename){
		String webappPath = context.getRealPath("/");
		String configPath = webappPath + File.separator + "offline" + File.separator + "offlineconfig.xml";
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = builderFactory.newDocumentBuilder();
			Document xmlDocument = builder.parse(new FileInputStream(configPath));
			XPath xPath =  XPathFactory.newInstance().newXPath();
			if (isValidFileType(xPath, xmlDocument, filename) && isValidFileSize(xPath, xmlDocument, filename)){
				return true;
			}else{
				return false;
			}
		} catch (ParserConfigurationException e) {
			log.error(e.getMessage(), e);
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (XPathExpressionException e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Compares the file's extension case-insensitively with each trimmed entry of the
	 * comma-separated TYPES list. A missing or empty TYPES element rejects every file. For
	 * example, TYPES "pdf, JPG" accepts report.jpg but not report.png.
	 */
	private static boolean isValidFileType(XPath xPath, Document xmlDocument, String filename)
	throws XPathExpressionException	{
		boolean valid = false;
		String expression = "/EZMAXMOBILE_OFFLINE_PROPERTIES/TX_SETTINGS/DOWNLOADS/ATTACHMENT_DOWNLOAD/TYPES";
		Node fileTypes = (Node) xPath.compile(expression).evaluate(xmlDocument, XPathConstants.NODE);
		if (fileTypes != null){
			if (fileTypes.getTextContent() != null && fileTypes.getTextContent().length() > 0){
				String[] ftList = fileTypes.getTextContent().split(",");
				if (ftList.length > 0){
					// FilenameUtils.getExtension returns the text after the last dot, or an empty
					// string when the name has no extension.
					String extention = FilenameUtils.getExtension(filename);
					for (String filetype : ftList){
						if (filetype.trim().equalsIgnoreCase(extention)){
							valid = true;
							break;
						}
					}
				}
			}
		}
		return valid;
	}
	
	/**
	 * Passes when the file's size in megabytes is at most MAX_SIZE_MB parsed as a double. A
	 * non-numeric limit is logged and fails the check. A file that does not exist measures 0 MB,
	 * so it passes any non-negative limit.
	 */
	private static boolean isValidFileSize(XPath xPath, Document xmlDocument, String filename) throws XPathExpressionException
	{
		boolean valid = false;
		String expression = "/EZMAXMOBILE_OFFLINE_PROPERTIES/TX_SETTINGS/DOWNLOADS/ATTACHMENT_DOWNLOAD/MAX_SIZE_MB";
		Node fslNode = (Node) xPath.compile(expression).evaluate(xmlDocument, XPathConstants.NODE);
		String fsl = fslNode.getTextContent();
		try
		{
			double fileSizeLimit = Double.parseDouble(fsl);
			// The size is computed from whole kilobytes. For example, a 3,500,000-byte file is
			// 3417 KB, which gives about 3.34 MB.
			double fileSize = getFileSizeMB(new File(filename));
			if (fileSizeLimit >= fileSize){
				valid = true;
			}
		}
		catch (NumberFormatException e)
		{
			log.error("FILE SIZE LIMIT format must be a number.", e);
			return false;
		}
		return valid;
	}
	
	/**
	 * Checks the local file at url against type, size and doctype. Only if all three pass is it
	 * copied into the user's process attachment folder as <doctype>/<docinfoid>.<ext>. The JSON
	 * result holds DOCINFOID, URL (the relative path), DOWNLOADED ("1" only after a successful
	 * copy) and MESSAGE, which joins every failed check's text.
	 */
	public static JSONObject copyDoclinkAttachment(String doctype, String url, String docinfoid, String uid, ServletContext context){
		String webappPath = context.getRealPath("/");
		String configPath = webappPath + File.separator + "offline" + File.separator + "offlineconfig.xml";
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		
		boolean valid = true;
		// urlString stays empty unless validation passes, so a rejected or missing file reports an
		// empty URL and DOWNLOADED "0".
		String urlString = "";
		String message = "";
		String downloaded = "0";
		JSONObject json = new JSONObject();
		
		File start = new File(url);
		try {
		if (start.exists()){
			String filename = start.getAbsolutePath();
			builder = builderFactory.newDocumentBuilder();
			Document xmlDocument = builder.parse(new FileInputStream(configPath));
			
			XPath xPath =  XPathFactory.newInstance().newXPath();
			// Each check runs regardless of the others, so failure texts accumulate; a wrong type
			// plus no doctype yields the type message followed by " Doctype is required.".
			if (!isValidFileType(xPath, xmlDocument, filename)){valid = false; message = MESSAGE_ATTACHMENTS_ERROR_FILETYPE;} 
			if (!isValidFileSize(xPath, xmlDocument, filename)){valid= false; message += MESSAGE_ATTACHMENTS_ERROR_FILESIZE;}
			if (doctype == null || doctype.equalsIgnoreCase("")){valid= false; message += MESSAGE_ATTACHMENTS_ERROR_NODOCTYPE;}
				
			if (valid){
				String fileExtention = FilenameUtils.getExtension(start.getAbsolutePath());
				// For example, doctype "Attachments", docinfoid "42" and file plan.pdf give
				// /Attachments/42.pdf on Unix.
				urlString = File.separator + doctype + File.separator + docinfoid + "." + fileExtention;
				// The target sits inside <process folder>/<uid>_emmdoc, the folder that
				// moveCompletedAttachments zips when given the process folder as start.
				String newFilePath = getProcessAttachmentFilename(uid) + urlString; 
				File newFile = new File( newFilePath );
				// FileUtils.copyFile creates missing parent directories, so the doctype subfolder
				// does not need to exist beforehand.
				FileUtils.copyFile(start, newFile);
				if (!newFile.exists()){
					message = MESSAGE_ATTACHMENTS_ERROR_FILEEXIST;
				}else{
					downloaded = "1";
				}
			}
		}else{
			message = MESSAGE_ATTACHMENTS_ERROR_FILEEXIST;
		}
	
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure still returns the result built so far
		}
		if (urlString != null){
			// Converts backslashes to forward slashes so the client receives the same relative URL
			// form on every platform.
			urlString = FilenameUtils.separatorsToUnix(urlString);
		}
		json.put("DOCINFOID", docinfoid);
		json.put("URL", urlString);
		json.put("DOWNLOADED", downloaded);
		json.put("MESSAGE", message);
		return json;
	}
	
	/**
	 * Turns <start>/<filename>.db into <dest>/<filename>.encrypted. It zips to
	 * <dest>/<filename>.zip, then encrypt writes the encrypted file and deletes the zip, and
	 * finally the .db is removed. A failure is logged and stops the remaining steps; a failed
	 * encryption leaves both the .db and the .zip in place.
	 */
	public static void moveCompletedDB(String start, String dest, String filename) {
		String file_start = start + File.separator + filename + DB_FILE_EXT;
		String file_dest = dest + File.separator + filename + COMPRESS_FILE_EXT;
		String encrypt_dest = dest + File.separator + filename + ENCRYPTED_FILE_EXT;
		 
		try {
			zip(file_start, file_dest);
			encrypt(file_dest,encrypt_dest);
			remove(file_start);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * Same zip-then-encrypt flow for the <filename>_emmdoc folder, which is then deleted with its
	 * contents. Zip entries start with the folder's own name because zipFolder names entries from
	 * it.
	 */
	public static void moveCompletedAttachments(String start, String dest, String filename) {
		String file_start = start + File.separator + filename + "_"
		+ ATTACHMENT_FOLDER_NAME;
		String file_dest = dest + File.separator + filename + "_"
		+ ATTACHMENT_FOLDER_NAME + COMPRESS_FILE_EXT;
		String encrypt_dest = dest + File.separator + filename + "_"
		+ ATTACHMENT_FOLDER_NAME + ENCRYPTED_FILE_EXT;
		try {
			zip(file_start, file_dest);
			encrypt(file_dest,encrypt_dest);
			File f = new File(file_start);
			FileUtils.deleteDirectory(f);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * Both static synchronized methods lock the OfflineUtils class, so copyCacheDB and copyDB
	 * never run at the same time within one JVM. This one overwrites an existing target.
	 */
	public static synchronized void copyCacheDB(String cache, String process) throws IOException{
		File start = new File(cache);
		File target = new File(process);
		FileUtils.copyFile(start,target);
	}
	
	/**
	 * Copies only when the target is absent, so an existing file at finish is never replaced.
	 */
	public static synchronized void copyDB(String source, String finish) throws IOException{
		File start = new File(source);
		File target = new File(finish);
		if (!target.exists()){
			FileUtils.copyFile(start,target);
		}	
	}
	
	/**
	 * Creates the offline folder tree, but only when MaximoHelper allows offline processes.
	 * Existing folders are left alone, so calling it repeatedly is harmless.
	 */
	public static void buildFolderStructure(){
		if (!MaximoHelper.getInstance().canPerformOfflineProcesses()){
			return;
		}
		
		File emmFolder = new File(getBaseDBFolder());
		File processFolder = new File(getProcessDBFolder());
		File completeFolder = new File(getCompDBFolder());
		File emmuploadFolder = new File(getAttachmentUploadFolder());
		File offlineStartCenterFolder = new File(getOfflineStartCenterFolder());
		File xmlFolder = new File(getXmlFolder());
		File offlineSchemaFolder = new File(getOfflineDBSchemaFolder());
		
		// Order matters: mkdirs here also creates the SQLite directory, so the later single-level
		// mkdir calls find their parents. The start center folder is created before its xmlbackup
		// and dbschema children.
		if (!emmFolder.exists()){
			emmFolder.mkdirs();
		}
		if (!processFolder.exists()){
			processFolder.mkdir();
		}
		if (!completeFolder.exists()){
			completeFolder.mkdir();
		}
		if (!emmuploadFolder.exists()){
			emmuploadFolder.mkdir();
		}
		if (!offlineStartCenterFolder.exists()){
			offlineStartCenterFolder.mkdir();
		}
		if (!xmlFolder.exists()){
			xmlFolder.mkdir();
		}
		if (!offlineSchemaFolder.exists()){
			offlineSchemaFolder.mkdir();
		}
	}
	
	/**
	 * Both overloads delete one file and only log a failed deletion, so callers carry on without
	 * an exception.
	 */
	private static void remove(String filename) 
	{
		File file = new File(filename);
		remove(file);
		file = null;
	}
	
	private static void remove(File file) 
	{
		if (!file.delete()) {
			log.error(new StringBuilder("File '").append(file.getAbsolutePath()).append("' could not be deleted.").toString());
		}
	}
	
	/**
	 * Copies every resource in the file cache from the webapp root into targetpath, keeping each
	 * entry's directory layout, and then copies offline/offlineconfig.xml alongside. Copy failures
	 * propagate to the caller.
	 */
	public static void createResourceStructure(ServletContext context, String targetpath, EMMFileCache fileCache) throws Exception {
		String webapp = context.getRealPath("/");
		
		List<EMMFile> files = fileCache.getFiles();
		for (EMMFile file : files) {
			createFolder(webapp, file, targetpath);
		}
		
		String filename = File.separator + "offline" + File.separator + OFFLINE_CONFIG_NAME;
		FileUtils.copyFile(new File(webapp + filename),new File(targetpath + filename) ); 
	}
	
	/**
	 * Resolves the entry's slash-separated dir under both roots and copies by pattern. "*.*"
	 * copies every file, "*.ext" copies names ending in ".ext", and "name.*" copies names starting
	 * with "name"; any other value is copied as one named file. Entries with an empty value or a
	 * missing source dir are skipped, and pattern copies leave out subdirectories.
	 */
	private static void createFolder(String webapp, EMMFile file, String targetpath) throws Exception {
		String value = file.getValue();
		String dir = file.getDir();
		if ( dir != null && dir.length() >= 0 ) {
			if ( value != null && value.length() != 0 ) {
				String [] pathes = dir.split("/");
				for (String p : pathes) {
					// For example, dir "js/lib" turns a webapp root /app into /app/js/lib, and the
					// target root is extended the same way.
					webapp += File.separator + p;
					targetpath += File.separator + p;
				}
				
				File startDir = new File(webapp);
				final File targDir = new File(targetpath);
				if (startDir.exists()){
					if (!targDir.exists()){
						FileUtils.forceMkdir(targDir);
					}
					File[] files = startDir.listFiles();
					if (value.equals("*.*")) {
						copyFiles(files, webapp, targetpath);
					} else if (value.startsWith("*.")) {
						// substring(1) keeps the dot, so "*.js" filters on ".js".
						final String filter = value.substring(1, value.length());
						File[] f = startDir.listFiles( new FilenameFilter() {
							public boolean accept(File dir, String filename) {
								return (filename.endsWith(filter));
							}});
						copyFiles(f, webapp, targetpath);
					} else if (value.endsWith(".*")) {
						// Dropping the last two characters turns "app.*" into the prefix "app".
						final String filter = value.substring(0, value.length()-2);
						File[] f = startDir.listFiles( new FilenameFilter() {
							public boolean accept(File dir, String filename) {
								return (filename.startsWith(filter));
							}});
						copyFiles(f, webapp, targetpath);
					} else {
						FileUtils.copyFile(new File(webapp + File.separator + file.getValue()),new File(targetpath + File.separator + file.getValue()) );
					}
				}
			}
		}
	}
	
	/**
	 * Copies plain files by name into targetpath and skips directories; startpath is not read.
	 */
	private static void copyFiles(File[] files, String startpath, String targetpath) throws Exception {
		for (File file : files) {
			if (!file.isDirectory()) {
				File targ = new File(targetpath + File.separator + file.getName());
				FileUtils.copyFile(file, targ);
			}
		}
	}

	/**
	 * Zips a single file as an entry with its bare name, or a folder as entries prefixed with
	 * "<folder name>/". If the input is neither, an empty zip is written. An existing target is
	 * overwritten.
	 */
	public static void zip(String inputFolder, String targetZippedFolder) throws IOException {
	     FileOutputStream fos = new FileOutputStream(targetZippedFolder);
	     ZipOutputStream zos = new ZipOutputStream(fos);
	     
	     File inputFile = new File(inputFolder);
	     if (inputFile.isFile()){
	    	 zipFile(inputFile, "", zos);
	     }else if (inputFile.isDirectory()){
	    	 zipFolder(zos, inputFile, "");
	     }
	         
	     zos.flush();
	     zos.close();
	     zos = null;
	     fos.close();
	     fos.flush();
	     fos = null;
   }
	
	/**
	 * Extracts each entry under outputFolder, creating parent folders as needed. An entry whose
	 * canonical path leaves the folder, such as "../x", is logged and skipped. An I/O error is
	 * printed and ends the extraction.
	 */
	public static void unZip(String zipFile, String outputFolder){
     byte[] buffer = new byte[1024];
	
     try{
    	ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
    	ZipEntry ze = zis.getNextEntry();
    	File baseFolder = new File(outputFolder + File.separator);
     
    	while(ze!=null){
    	   String fileName = ze.getName();
           File newFile = new File(outputFolder + File.separator + fileName);
           if (!isInsideFolder(baseFolder, newFile)) {
        	   log.error(new StringBuilder("Archive entry '").append(fileName).append("' resolves outside of the output folder and was skipped.").toString());
        	   ze = zis.getNextEntry();
        	   continue;
           }
           // Parent folders are created first because a file entry may come before its directory
           // entry, or with none at all.
           new File(newFile.getParent()).mkdirs();
           if (ze.isDirectory()) {
        	   newFile.mkdirs();
        	   ze = zis.getNextEntry();
        	   continue;
           }

           FileOutputStream fos = new FileOutputStream(newFile);   
           int len;
           while ((len = zis.read(buffer)) > 0) {
       		fos.write(buffer, 0, len);
           }
        
           fos.close();   
           ze = zis.getNextEntry();
		}
		
        zis.closeEntry();
    	zis.close();
    	
    }catch(IOException ex){
       ex.printStackTrace(); 
    }
   }
	
	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
	 * /out2 from matching the base /out.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Writes a directory entry "<parent><name>/" and recurses with it as the prefix, so nested
	 * names build up, e.g. docs/img/a.png.
	 */
	public static void zipFolder(ZipOutputStream zos, File inputFolder, String parentName) throws IOException{
		String myname = parentName + inputFolder.getName() + "/";
		ZipEntry ze = new ZipEntry(myname);
	    zos.putNextEntry(ze);
	         
	    File[] contents = inputFolder.listFiles();
	    for (File f : contents){
	    	if (f.isFile()){
	    		zipFile(f, myname, zos);
	    	}else if (f.isDirectory()){
	    		 zipFolder(zos, f, myname);
	    	}
	    }
	    
	    zos.closeEntry();
   }
	
	/**
	 * Streams the file in 1 KB chunks into an entry named parentName plus the file name;
	 * parentName must already end with "/" or be empty.
	 */
	public static void zipFile(File inputFile, String parentName, ZipOutputStream zos) throws IOException{
		ZipEntry ze= new ZipEntry(parentName + inputFile.getName());
	    zos.putNextEntry(ze);
	         
	    FileInputStream fis = new FileInputStream(inputFile);
	    byte[] buf = new byte[1024];
		int bytesRead;

		while ((bytesRead = fis.read(buf)) > 0) 
		{
			zos.write(buf, 0, bytesRead);
		}

		zos.closeEntry();
	    fis.close();
	    fis = null;
   }
	
	
   /**
    * Runs only when the registry allows cleanup. It deletes every writable file in folder whose
    * last-modified time differs from now by at least the SQLite delete interval in minutes.
    * Math.abs makes future-dated files count as old too. Each file is passed to
    * DBUtils.deleteDatabaseRequest before it is deleted.
    */
   public static void cleanFolder(String folder) {
	   EZMaxMobileRegistryUtil reg = new EZMaxMobileRegistryUtil();
	   if (!reg.canCleanup()){
		   return;
	   }
	   
	   long current = System.currentTimeMillis();
	   File compFolder = new File(folder);

	   File[] files = compFolder.listFiles();
   	   for (File file : files)
   	   {
   		   if ((file.canWrite()) && (Math.abs(current - file.lastModified()) >= CLEANUP_FREQUENCY * MaximoHelper.getInstance().getSqliteDeleteInterval() )) {	     
   		   		if (log.isDebugEnabled()) {
   		   			log.debug("File Deleted in SQLite Cleanup: " + file.getName());
   		   		}
   		   		DBUtils.getInstance().deleteDatabaseRequest(file.getAbsolutePath());
   		   		remove(file);
   		   }
   	   } 
   	   files = null;
   	   compFolder = null;
   }
   
   /**
    * Runs only when the registry allows caching, and then removes every entry of the dbschema
    * folder. remove uses File.delete, so a non-empty subfolder stays and its failure is logged.
    */
   public static void cleanStartCenterFolder() {
	   EZMaxMobileRegistryUtil reg = new EZMaxMobileRegistryUtil();
	   if (!reg.canCache()){
		   return;
	   }
	   
	   File dbSchemaFolder = new File(getOfflineDBSchemaFolder());

	   File[] files = dbSchemaFolder.listFiles();
   	   for (File file : files)
   	   {
		   if (log.isDebugEnabled()) {
   		   		log.debug("File Deleted in StartCenter Cleanup: " + file.getName());
   		   }
		   remove(file);
   	   } 
   }
   
   /**
    * Rebuilds emmoffline.zip from the parsed offline config. The listed files are copied into the
    * emmoffline folder, any old zip is deleted, the folder is zipped, and then it is deleted. Any
    * failure is logged and ends the rebuild at that step.
    */
   public static void generateResources(ServletContext context) {
	   try {
			OfflineConfigParser ocp = new OfflineConfigParser();
			OfflineConfig oc = ocp.parse(context);
			EMMFileCache cache = oc.getFileCache();
			createResourceStructure(context, getResourceFolder(), cache);
			File zip= new File( getResourceFilename(false) );
		    if(zip.exists()) {
		    	zip.delete();
		    }
			OfflineUtils.zip(getResourceFolder(),getResourceFilename(false));
			FileUtils.deleteDirectory(new File( getResourceFolder() ) );
	   	  } catch (Exception e) {
			log.error(e.getMessage(), e);
	   	  }
   	}
   
   /**
    * Hex-encodes the MD5 digest two digits per byte. Adding 0x100 and dropping the first digit
    * keeps the leading zero: byte 0x0a becomes "10a", then "0a". The result is always 32
    * characters.
    */
   public static String getMD5Checksum(String filename) throws Exception {
       byte[] b = createChecksum(filename);
       String result = "";

       for (int i=0; i < b.length; i++) {
           result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
       }
       return result;
   }
   
   /**
    * Concatenates the MD5 hex strings of every resource listed in the file cache, so a changed,
    * added or removed file changes the result. Missing paths add nothing. The directory patterns
    * mirror createFolder, except that "*.*" here also recurses into subfolders. A directory whose
    * value matches no pattern adds nothing.
    */
   public static String getOfflineMD5CheckSum(ServletContext context, EMMFileCache fileCache) throws Exception{
	   
       String result = "";
       
	   String webapp = context.getRealPath("/");
	   
	   List<EMMFile> files = fileCache.getFiles();
		for (EMMFile f : files) {
			// getFilePath appends the value only for single-file entries, so a file entry resolves
			// to the file and a pattern entry to its directory.
			File file = new File(getFilePath(f, webapp));
			if (file.exists()){
				if (file.isDirectory()) {
					String value = f.getValue();
					if (value.equals("*.*")) {
						result += getOfflineMD5CheckSum(file);
					} else if (value.startsWith("*.")) {
						final String filter = value.substring(1, value.length());
						File[] filterFileSet = file.listFiles( new FilenameFilter() {
							public boolean accept(File dir, String filename) {
								return (filename.endsWith(filter));
							}});
						result += getOfflineMD5CheckSum(filterFileSet);
					} else if (value.endsWith(".*")) {
						final String filter = value.substring(0, value.length()-2);
						File[] filterFileSet = file.listFiles( new FilenameFilter() {
							public boolean accept(File dir, String filename) {
								return (filename.startsWith(filter));
							}});
						result += getOfflineMD5CheckSum(filterFileSet);
					}
		    	} else {
		    		result +=  getMD5Checksum(file.getAbsolutePath());
		    	}
			}
		}
		return result;
	}
   
   /**
    * Feeds the file through MD5 in 1 KB chunks until read returns -1, then returns the 16-byte
    * digest.
    */
   private static byte[] createChecksum(String filename) throws Exception {
       InputStream fis =  new FileInputStream(filename);

       byte[] buffer = new byte[1024];
       MessageDigest complete = MessageDigest.getInstance("MD5");
       int numRead;

       do {
           numRead = fis.read(buffer);
           if (numRead > 0) {
               complete.update(buffer, 0, numRead);
           }
       } while (numRead != -1);

       fis.close();
       return complete.digest();
   }
   
   
   /**
    * Recurses through every subfolder, appending each file's checksum in listFiles order.
    */
   private static String getOfflineMD5CheckSum(File file) throws Exception{
	   String result = "";
	   File[] contents = file.listFiles();
	   for (File f : contents) {
		   if ( f.isDirectory()) {
			   result += getOfflineMD5CheckSum(f);
		   } else {
			   result += getMD5Checksum(f.getAbsolutePath());
		   }
	   }
	   return result;
   }
   
   /**
    * Same as the folder version, but over an already filtered array; directories in the array are
    * hashed recursively.
    */
   private static String getOfflineMD5CheckSum(File[] contents) throws Exception{
	   String result = "";
	   for (File f : contents) {
		   if ( f.isDirectory()) {
			   result += getOfflineMD5CheckSum(f);
		   } else {
			   result += getMD5Checksum(f.getAbsolutePath());
		   }
	   }
	   return result;
   }
   
   /**
    * Appends each dir segment to path, then the value itself unless it is a pattern. For example,
    * dir "css" and value "main.css" give <path>/css/main.css.
    */
   private static String getFilePath(EMMFile file, String path) {
		String value = file.getValue();
		String dir = file.getDir();
		if ( dir != null && dir.length() >= 0 ) {
			String [] pathes = dir.split("/");
			for (String p : pathes) {
				path += File.separator + p;
			}
			
			if (!value.equals("*.*") && !value.startsWith("*.") && !value.endsWith(".*") ) {
				path += File.separator + value;	
			}
			return path;
		}
		
		return path;
	}
   
   /**
    * The input file is deleted only after doCrypto returns; a failure throws before remove is
    * reached, so the input is kept.
    */
   public static void encrypt(String inputFilename, String ouputFilename) throws IOException{
		doCrypto(Cipher.ENCRYPT_MODE, inputFilename,ouputFilename);
		remove(inputFilename);
	}

	public static void decrypt(String inputFilename, String ouputFilename) throws IOException{
		doCrypto(Cipher.DECRYPT_MODE, inputFilename,ouputFilename);
		remove(inputFilename);
   }
	
	/**
	 * Reads the whole input into memory, runs it through one AES Cipher doFinal in the given mode,
	 * and writes the result to the output file. Any failure is logged and rethrown as an
	 * IOException.
	 */
	private static void doCrypto(int cipherMode, String inputFilename, String ouputFilename) throws IOException{
		File inputFile = new File(inputFilename);
		File outputFile = new File(ouputFilename);
		
		Key key = new SecretKeySpec(OFFLINE_KEY.getBytes(), ENCRYPTION_ALG);
		
		FileInputStream is = null;
		FileOutputStream fos = null;
		byte[] inputBytes = null;
		try{
			Cipher aes = Cipher.getInstance(ENCRYPTION_ALG);
			aes.init(cipherMode, key);
		
			is = new FileInputStream(inputFile);
			fos = new FileOutputStream(outputFile);
			// The buffer is sized from the file length cast to int, so the whole file has to fit
			// in one array in memory.
			inputBytes = new byte[(int) inputFile.length()];
	
			is.read(inputBytes);
			fos.write(aes.doFinal(inputBytes));
			
			is.close();
			is = null;
			fos.flush();
			fos.close();
			fos = null;
		 }catch (Exception e){
			log.error(e);
			// the input file is kept: the caller's catch sees the failure
			throw new IOException(e.getMessage(), e);
		 }finally{
			inputFile = null;
			outputFile = null;
			inputBytes = null;
		 }
	   }
	
	/**
	 * Polls every 500 ms, up to 60 times (about 30 s), while the cache lock file exists, then
	 * returns whether or not it has gone. It never creates or deletes the lock itself.
	 */
	public static void checkCacheLock () throws InterruptedException{
		File cacheInPrg = new File(getLockFilename());
		int tryLimit = 60;
		int tries = 0;
		while(cacheInPrg.exists() && tries < tryLimit) {
			Thread.sleep(500L);
			tries++;
		}		
	}
   
	/**
	 * <sqlite dir>/offline; the process, completed, resource and upload paths are all built from
	 * this one.
	 */
	public static String getBaseDBFolder(){
		return MaximoHelper.getInstance().getSqliteDirectory() + File.separator + BASE_FOLDER_NAME;
	}
	
	public static String getProcessDBFolder(){
		return getBaseDBFolder() + File.separator + PROCESS_FOLDER_NAME;
	}
	
	public static String getCompDBFolder(){
		return getBaseDBFolder() + File.separator + COMP_FOLDER_NAME;
	}
	
	/**
	 * The start center tree sits beside the offline folder, directly under the SQLite directory,
	 * using the folder name from MaximoHelper.
	 */
	public static String getOfflineStartCenterFolder(){
		return MaximoHelper.getInstance().getSqliteDirectory() + File.separator + MaximoHelper.getInstance().getStartCenterDirectory();
	}
	
	public static String getXmlFolder(){
		return getOfflineStartCenterFolder() + File.separator + SAVEDQUERY_FOLDER_NAME;
	}
	
	public static String getOfflineDBSchemaFolder(){
		return getOfflineStartCenterFolder() + File.separator + OFFLINEDBSCHEMA_FOLDERNAME;
	}
	
	/**
	 * Instance methods that join userid and deviceId with no separator. For example, "u1" and "d7"
	 * give <process folder>/u1d7.db, or u1d7.encrypted when encrypted.
	 */
	public String getProcessFileName(String userid, String deviceId, boolean encrypted){
		String filename = getProcessDBFolder() + File.separator + userid + deviceId;
		filename += encrypted ? ENCRYPTED_FILE_EXT : DB_FILE_EXT;
		return filename;
	}
	
	public String getCompFileName(String userid, String deviceId, boolean encrypted){
		String filename = getCompDBFolder() + File.separator + userid + deviceId;
		filename += encrypted ? ENCRYPTED_FILE_EXT : DB_FILE_EXT;
		return filename;
	}
	
	/**
	 * Maps the key "process" or "comp" to its absolute folder plus filename and ext; any other key
	 * returns null.
	 */
	public static String getDBFilePath(String folder, String filename, String ext){
		String path = null;
		if (folder.equals(PROCESS_FOLDER_NAME)){
			path = getProcessDBFolder() + File.separator + filename + ext;
		}else if (folder.equals(COMP_FOLDER_NAME)){
			path = getCompDBFolder() + File.separator + filename + ext;
		}
		return path;
	}
	
	/**
	 * <base>/emmoffline.encrypted when encrypted, otherwise <base>/emmoffline.zip, the file
	 * generateResources writes.
	 */
	public static String getResourceFilename(boolean encrypted){
		String folder = getBaseDBFolder() + File.separator + RESOURCE_FOLDERNAME;
		return encrypted ? folder + ENCRYPTED_FILE_EXT : folder + COMPRESS_FILE_EXT;
	}
	
	public static String getResourceFolder(){
		return getBaseDBFolder() + File.separator + RESOURCE_FOLDERNAME;
	}
	
	public static String getCacheFilename(boolean encrypted){
		String folder = getProcessDBFolder() + File.separator + CACHE_FILENAME ;
		return encrypted ? folder + ENCRYPTED_FILE_EXT : folder + DB_FILE_EXT;
	}
	
	/**
	 * Gives cache_enc.tmp when encrypted, otherwise cache.tmp, both in the process folder.
	 */
	public static String getTempCacheFilename(boolean encrypted){
		String folder = getProcessDBFolder() + File.separator + CACHE_FILENAME ;
		return encrypted ? folder + "_enc" + TEMP_FILE_EXT : folder + TEMP_FILE_EXT; 
	}
	
	/**
	 * cache.lck in the process folder, the file that checkCacheLock waits on.
	 */
	public static String getLockFilename(){
		return getProcessDBFolder() + File.separator + CACHE_FILENAME + LOCK_FILE_EXT;
	}
	
	public static String getAttachmentUploadFolder(){
		return getBaseDBFolder() + File.separator + ATTACHMENT_UPLOAD_FOLDER_NAME;
	}
	
	/**
	 * <process folder>/<uid>_emmdoc, where copyDoclinkAttachment stores attachments under doctype
	 * subfolders.
	 */
	public static String getProcessAttachmentFilename(String uid){
		return getProcessDBFolder() + File.separator + uid + "_" 
		+ ATTACHMENT_FOLDER_NAME ;	
	}
	
	public static String getCompAttachmentFilename(String uid){
		return getCompDBFolder() + File.separator + uid + "_" 
		+ ATTACHMENT_FOLDER_NAME ;	
	}
	
	private static double getFileSizeKB(File file)    { // return 0 if the file is missing
        // Long division truncates to whole kilobytes, so 1,536 bytes gives 1.0.
        return  file != null && file.exists()? file.length() / 1024 : 0;
    }
       
    /**
     * Divides whole kilobytes by 1024.0; for example, 2,621,440 bytes is 2560 KB, which gives 2.5
     * MB.
     */
    private static double getFileSizeMB(File file)    {
    	return file != null && file.exists()? getFileSizeKB(file)  /  1024.0 : 0;
    }
	
	/**
	 * Builds the id from the decimal hashCode of the user id, so it may be negative, e.g. "-123".
	 * When tx polling is enabled and deviceId is present, "_" plus the device id is appended, e.g.
	 * "-123_d7". A null user gives null.
	 */
	public static String createUniqueId(User user, String deviceId) {
		String uid = null;
		if (user != null) {
			uid = String.valueOf(user.getUserId().hashCode());
			if (MaximoHelper.getInstance().isTxPollingEnabled() && deviceId != null) {
				uid = uid + "_" + deviceId;
			}
		}
		return uid;
	}
	
	/**
	 * Builds the same path that isValidDoclink and copyDoclinkAttachment assemble inline.
	 */
	public static String getOfflineConfigXMLFilePath(ServletContext context){
		String webappPath = context.getRealPath("/");
		return webappPath + File.separator + BASE_FOLDER_NAME + File.separator + OFFLINE_CONFIG_FILENAME + OFFLINE_CONFIG_FILE_EXT;
	}
}

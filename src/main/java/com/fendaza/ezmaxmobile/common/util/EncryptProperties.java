/*
 * Command-line tool that encrypts chosen values in a properties file in place. run builds the set
 * of key names to protect (four database keys plus each trimmed line of secureprops.properties).
 * processFile then copies mobile.properties line by line into a sibling file with the suffix
 * _encrypted, rewriting the lines of protected keys. It takes mobile.properties from the working
 * directory, or else from ./../src/main/resources/. renameFiles then deletes the original and
 * renames the copy over it. The steps must run in this order: desEncrypter and securePropNames are
 * filled before processFile reads them, and renameFiles acts only if the copy exists.
 */
package com.fendaza.ezmaxmobile.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

public class EncryptProperties {

	/**
	 * Created in run before processFile, the only method that uses it; stays null until then.
	 */
	private EncryptUtil desEncrypter = null;
	private HashSet<String> securePropNames = new HashSet<String>();
	private String fileName = "mobile.properties";
	private String filePath = "./../src/main/resources/";
	private String propsToEncryptFile = "secureprops.properties";
	private File fileIn = null;
	private File fileOut = null;
	/**
	 * Every output line ends with CR LF, whatever line ending the input used.
	 */
	private byte[] linefeed = {
			(byte) '\r',
			(byte) '\n'
	};
	
	
	public static void main(String[] args) {
		EncryptProperties enc = new EncryptProperties();
			enc.run();
	}
	
	private void run()
	{
		desEncrypter = new EncryptUtil();
		addSecureProperties();
		processFile();
		renameFiles();
	}
	
	private void addSecureProperties()
	{

		securePropNames.add("ezmaxmobile.db.username");
		securePropNames.add("ezmaxmobile.db.password");
		securePropNames.add("maximo.db.username");
		securePropNames.add("maximo.db.password");
		
		// Resolved against the working directory only; if the file is absent, just the four
		// built-in names are protected.
		File settings = new File(propsToEncryptFile);
		if(settings.exists())
		{
			FileInputStream fis;
			try {
				fis = new FileInputStream(settings);	
				InputStreamReader isr = new InputStreamReader(fis,"UTF8");
				LineNumberReader reader = new LineNumberReader(isr);
			
				boolean keepReading = true;
				String temp = null;
				while(keepReading)
				{
					temp = reader.readLine();
					if (temp != null)
					{
						// Trimmed so that names match the trimmed keys produced by
						// checkIfSecureProperty; repeated names collapse in the set anyway.
						temp=temp.trim();
						if (!(securePropNames.contains(temp)))
						{
							securePropNames.add(temp);
						}
					}
					else
						keepReading=false;
				}
				
				reader.close();
				fis.close();
				isr.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void processFile()
	{
		try {
			// Lookup order is the working directory first, then filePath; if neither exists
			// nothing is written and renameFiles finds no copy to install.
			fileIn = new File(fileName);
			if (!fileIn.exists())
			{
				fileIn = new File (filePath + fileName);
				if (!fileIn.exists())
				{
					System.out.println("Cannot find " + fileIn.getAbsolutePath());
					return;
				}
			}
			FileInputStream fis = new FileInputStream(fileIn);
			// isFileEncrypted reads this stream to its end and closes it, which is why a new
			// stream is opened below for the copy.
			if (isFileEncrypted(fis))
			{
				System.out.println("File is already encrypted");
				fis.close();
				return;
			}
			fis = new FileInputStream (fileIn);//RESET ON FALSE
			// renameFiles rebuilds this same path from the absolute path of the original, so both
			// refer to one file.
			fileOut = new File(fileIn.getPath() + "_encrypted");
			String temp = null;			
			InputStreamReader isr = new InputStreamReader(fis,"UTF8");
			LineNumberReader reader = new LineNumberReader(isr);
			FileOutputStream fos = new FileOutputStream(fileOut);
			
			boolean keepReading = true;
			while(keepReading)
			{
				temp = reader.readLine();
				if (temp != null)
				{
					// Only lines whose trimmed key before the first '=' is in securePropNames take
					// this branch; all other lines are copied unchanged.
					if(checkIfSecureProperty(temp))
					{
						//secure and write
						String propName = getPropName(temp);
						String propValue = getPropValue(temp);
						// A protected key with a missing or empty value writes nothing, so that
						// line becomes an empty line in the output.
						if((propValue != null) && (propValue.length() > 0))
						{
							if(!propValue.startsWith(""))
							{
								String encValue = desEncrypter.encrypt(propValue);
								fos.write((propName + "" + encValue).getBytes());
							}
							else
								fos.write((propName + "=" + propValue).getBytes());
						}
					}
					else
						//write normal
						fos.write(temp.getBytes());	
					fos.write(linefeed);

				}
				else
					keepReading=false;
			}
			
			fos.flush();
			fos.close();
			isr.close();
			reader.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a part-written output must not replace the original in renameFiles
			if (fileOut != null) {
				fileOut.delete();
			}
		}	
		
	}
	
	/**
	 * Scans the whole stream and returns true if any trimmed line not starting with '#' equals
	 * ezmaxmobile.encrypted=true, ignoring case. For example ' EZMaxMobile.Encrypted=TRUE '
	 * matches, but 'ezmaxmobile.encrypted = true' does not. Closes the stream it is given.
	 */
	private boolean isFileEncrypted(FileInputStream in)throws IOException
	{
		InputStreamReader isr = new InputStreamReader(in,"UTF8");
		LineNumberReader reader = new LineNumberReader(isr);
		boolean keepReading = true;
		boolean encrypted = false;
		String temp = null;
		while(keepReading)
		{
			temp = reader.readLine();
			if (temp != null)
			{
				String propName = temp.trim();
				if(!propName.startsWith("#"))
					if(propName.equalsIgnoreCase("ezmaxmobile.encrypted=true"))
						encrypted=true;
			}
			else
				keepReading=false;
		}
		isr.close();
		reader.close();

		return encrypted;
	}
	
	/**
	 * Repeats the file lookup of processFile; when no _encrypted copy exists, for example because
	 * the file was already marked encrypted, it does nothing and prints nothing.
	 */
	private void renameFiles()
	{
		File orig =  new File(fileName);
		if(!orig.exists())
			orig = new File (filePath + fileName);
		File encrypted =  new File(orig.getAbsolutePath() + "_encrypted");
		if(encrypted.exists())
		{
			if(orig.exists())
				orig.delete();
			encrypted.renameTo(orig);	
			System.out.println("File property encryption completed successfully");
		}
	}
	
	/**
	 * Example: '  maximo.db.password = x' yields the key 'maximo.db.password' and returns true,
	 * while '#maximo.db.password=x' and a line starting with '=' return false.
	 */
	private boolean checkIfSecureProperty(String prop)
	{
		int idx = prop.indexOf("=");
		if (idx > 0)
		{
			String propName = prop.substring(0, idx).trim();
			if(propName.startsWith("#"))
				return false;
			if (securePropNames.contains(propName))
			{
				return true;
			}
		}
		return false;
	}

	private String getPropName(String prop)
	{
		int idx = prop.indexOf("=");
		if (idx > 0)
		{
			String propName = prop.substring(0, idx).trim();
			return propName;
		}
		return null;		
	}
	
	/**
	 * Splits at the first '=' only, so 'a=b=c' gives the value 'b=c'; surrounding spaces are
	 * trimmed.
	 */
	private String getPropValue(String prop)
	{
		int idx = prop.indexOf("=");
		if (idx > 0)
		{
			String propValue = prop.substring(idx + 1).trim();
			return propValue;
		}
		return null;		
	}
}

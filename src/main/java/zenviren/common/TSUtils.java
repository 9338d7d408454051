/*
 * Gathers unrelated helpers for a Swing desktop program: padded delimiter lists, reflective
 * name=value strings from an object's fields, Swing file filters and text file writing, FTP and
 * SFTP transfer through Commons Net and Commons VFS, calendar differences, date, time and
 * phone-number reshaping, a file-queue hand-off to an external command, hashing, and number
 * formatting. format() is the hub for text reshaping. getStringFromCalendar, getStringFromDate and
 * getDateFromString pass their strings through it, and its AM/PM and ordinal-date cases call back
 * into getDateFromString and getStringFromDate. The class keeps no instance fields, so static
 * helpers build a fresh TSUtils whenever they need an instance method. Most failures are caught
 * and printed or logged, and the method then returns a default value.
 */
package zenviren.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.local.LocalFile;

public class TSUtils
{
	/**
	 * Appends stringToAdd, with pad on both sides, to a delimiter-separated list. For example
	 * ("a", 5, "'", ",") gives "a,'5'". An empty value leaves the list unchanged.
	 */
	public static String appendPaddedDelimeter(String stringWithPadDelimeter, Object stringToAdd, String pad, String delimeter)
	{
		// With both the list and the value null or empty there is nothing to join, so "" is
		// returned rather than null.
		if(((stringToAdd==null || stringToAdd.toString().isEmpty()) && (stringWithPadDelimeter==null || stringWithPadDelimeter.isEmpty())))
			return "";
		
		if( stringToAdd!=null && !stringToAdd.toString().isEmpty() )
		{
			stringToAdd = stringToAdd.toString();
			stringWithPadDelimeter += delimeter+pad+stringToAdd+pad;
			
			// An empty starting list produces a leading delimiter ("" + ",'x'" gives ",'x'").
			// replaceFirst removes it, and it reads the delimiter as a regular expression.
			if ( stringWithPadDelimeter.startsWith(delimeter ) )
				stringWithPadDelimeter = stringWithPadDelimeter.replaceFirst(delimeter, "");
			// Only one character is cut, so this trims the whole delimiter only when it is one
			// character long.
			if ( stringWithPadDelimeter.endsWith(delimeter ) )
				stringWithPadDelimeter = stringWithPadDelimeter.substring(0, stringWithPadDelimeter.length()-1 );
		}
		return stringWithPadDelimeter;
	}
	
	/**
	 * Removes every padded occurrence of stringToRemove and tidies the delimiters left behind.
	 * With pad "'" and delimiter ",", removing b from "'a','b','c'" turns ",'b'," into "," and
	 * gives "'a','c'". A null list or value throws NullPointerException.
	 */
	public static String removePaddedDelimeter(String stringWithPadDelimeter, Object stringToRemove, String pad, String delimeter)
	{
		stringToRemove = stringToRemove.toString();
		stringWithPadDelimeter = stringWithPadDelimeter.replace(delimeter+pad+stringToRemove+pad+delimeter, delimeter).replace(delimeter+delimeter, delimeter);
	
		// The first item has no delimiter in front, so the inner-match replace above misses it.
		// Here "'b','c'" becomes "'c'".
		if ( stringWithPadDelimeter.startsWith(pad+stringToRemove+pad+delimeter ) )
			stringWithPadDelimeter = stringWithPadDelimeter.replace(pad+stringToRemove+pad+delimeter, "").replace(delimeter+delimeter, delimeter);
		// The last item has no delimiter after it, so "'a','b'" becomes "'a'" here.
		if ( stringWithPadDelimeter.endsWith(delimeter+pad+stringToRemove+pad ) )
			stringWithPadDelimeter = stringWithPadDelimeter.replace(delimeter+pad+stringToRemove+pad, "").replace(delimeter+delimeter, delimeter);

		// Any delimiter left at either end is cut one character at a time.
		if ( stringWithPadDelimeter.startsWith(delimeter ) )
			stringWithPadDelimeter = stringWithPadDelimeter.substring(1, stringWithPadDelimeter.length() );
		if ( stringWithPadDelimeter.endsWith(delimeter ) )
			stringWithPadDelimeter = stringWithPadDelimeter.substring(0, stringWithPadDelimeter.length()-1 );

		return stringWithPadDelimeter;
	}

	/**
	 * @param string
	 * @param offSet
	 * @return String
	 */
	public static String stepMove(String string, int offSet) 
	{
		// Shifts each character's code by offSet, one increment or decrement at a time. ("abc", 1)
		// gives "bcd", ("bcd", -1) gives "abc", and 0 returns the input itself. char arithmetic
		// wraps, so shifting code 65535 up by one gives code 0.
		char[] stringArray = string.toCharArray();
		String newString = "";
		char chr;
	
		if (offSet < 0) 
		{
			for (int k = 0; k < stringArray.length; k++) 
			{
				chr = stringArray[k];
				for (int l = 0; l > offSet; l--)
					chr--;
				newString = newString + chr;
			}
		} 
		else if (offSet > 0) 
		{
			for (int k = 0; k < stringArray.length; k++) 
			{
				chr = stringArray[k];
				for (int l = 0; l < offSet; l++)
					chr++;
				newString = newString + chr;
			}
		}
		else
			newString = string;
		return newString;
	}

	/**
	 * Accepts folders and .csv files
	 */
	public static FileFilter csvFileFilter = new CSVFileFilter();
	/**
	 * Directories pass so a chooser can navigate into them. The ".csv" test is case-sensitive, so
	 * "DATA.CSV" is hidden.
	 */
	static class CSVFileFilter extends FileFilter
	{
		public boolean accept(File f)
		{
			if (f.isDirectory())
				return true;

			String fileName = f.getName();
			return fileName.endsWith(".csv");
		}

		public String getDescription()
		{
			return "Comma Separated Value File";
		}
	}
	
	
	/**
	 * Accepts folders and .zip files
	 */
	public static FileFilter zipFileFilter = new ZIPFileFilter();
	/**
	 * Same rule as the CSV filter, using a case-sensitive ".zip" suffix.
	 */
	static class ZIPFileFilter extends FileFilter
	{
		public boolean accept(File f)
		{
			if (f.isDirectory())
				return true;

			String fileName = f.getName();
			return fileName.endsWith(".zip");
		}

		public String getDescription()
		{
			return "Compressed File";
		}
	}
	
	/**
	 * Accepts folders and .tsc files
	 */
	public static FileFilter tscFileFilter = new TSCFileFilter();
	/**
	 * Same rule as the CSV filter, using a case-sensitive ".tsc" suffix.
	 */
	static class TSCFileFilter extends FileFilter
	{
		public boolean accept(File f)
		{
			if (f.isDirectory())
				return true;

			String fileName = f.getName();
			return fileName.endsWith(".tsc");
		}

		public String getDescription()
		{
			return "Export Security File";
		}
	}

	/**
	 * @param pojo
	 * @return
	 */
	public static String pojoToPostString(Object pojo) 
	{
		// Joins fields as name=value pairs separated by "&". A pojo with id=5 and name="x" gives
		// "id=5&name=x", in the order getDeclaredFields returns, which the JDK does not specify.
		return pojoToDelimitedString( pojo, "=", "&");
	}

	/**
	 * @param pojo
	 * @param separator
	 * @param delimeter
	 * @return
	 */
	public static String pojoToDelimitedString(Object pojo, String separator, String delimeter)
	{
		// Reads only fields declared on the pojo's own class, not its superclasses, and static
		// fields are included. Null values are skipped. Each delimiter inside a value is
		// URL-encoded so the pairs stay splittable: with "&", "a&b" becomes "a%26b".
		String pojoString = "";
		for(Field f:pojo.getClass().getDeclaredFields()) 
		{
			try
			{
				// setAccessible lets private fields be read. If one field fails, the failure is
				// printed, that field is left out, and the loop continues with the rest.
				f.setAccessible(true);
				// An empty pad means appendPaddedDelimeter adds the pair bare, between delimiters
				// only.
				if( f.get(pojo)!=null )
					pojoString = TSUtils.appendPaddedDelimeter(pojoString, f.getName()+separator+( (f.get(pojo).toString().contains(delimeter))?f.get(pojo).toString().replace(delimeter, URLEncoder.encode(delimeter, "UTF-8")):f.get(pojo).toString() ), "", delimeter);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		return pojoString;
	}

	/**
	 * 
	 * @param frame
	 * @param str
	 * @param filename
	 * @param ext
	 * @param interactive
	 */
	public static void fileString(JFrame frame, String str, String filename, String ext, boolean interactive)
	{
		// Adds the extension when the name does not end with it in any case. "report" with ext
		// "CSV" becomes "report.csv", while "report.Csv" is kept as given.
		if(!filename.toUpperCase().endsWith("."+ext.toUpperCase()))
			filename += "."+ext.toLowerCase();
		// Unless the name ends in the upper-case extension, every literal upper-case ".EXT" in it
		// is replaced by the lower-case form.
		if( !filename.endsWith("."+ext.toUpperCase()) )
			filename = filename.replace("."+ext.toUpperCase(), "."+ext.toLowerCase() );
		
		// Collapses runs of dots. A name ending in a dot gives "report..csv" above, which becomes
		// "report.csv" here. This also rewrites any ".." path segment.
		while( filename.contains("..") )
			filename = filename.replace("..", ".");
		
		try
		{
			File exportFile = new File(filename);
			// Only non-interactive calls create missing parent folders. In interactive mode a
			// missing folder makes FileWriter throw, and the catch below prints the error.
			if(!interactive)
			{
				exportFile = exportFile.getParentFile();
				if ( (exportFile!=null) && (!exportFile.exists()) )
					exportFile.mkdirs();
			}
			// Reassigned because exportFile was replaced by its parent above.
			exportFile = new File(filename);
			// Starts as YES, so non-interactive calls overwrite an existing file without asking.
			int replace = JOptionPane.YES_OPTION;
			
			// A directory target is never written. The message is shown only in interactive mode.
			if (exportFile.isDirectory())
			{
				if(interactive)
					JOptionPane.showMessageDialog(frame, filename + " is a folder. Please select a different name.", TSObject.getAppName(), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (exportFile.exists() && interactive )
				replace = JOptionPane.showConfirmDialog(frame, filename + " already exists.\nCan I overwrite?", TSObject.getAppName(), JOptionPane.YES_NO_OPTION);
			// A "No" answer, or closing the dialog (CLOSED_OPTION), skips the write.
			if (replace == JOptionPane.YES_OPTION)
			{
				// FileWriter uses the platform default charset, and println adds a line separator
				// after str.
				FileWriter logFile = new FileWriter(filename);
				PrintWriter printWriter = new PrintWriter(logFile);
				printWriter.println(str);
				printWriter.close();
				if( interactive )
					JOptionPane.showMessageDialog(frame, filename + " has been written successfully.", TSObject.getAppName(), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}







	/**
	 * Ping method using Runtime
	 * @param host
	 * @return
	 */
	public  boolean myPing(String host)
	{ 
		// Runs the system ping with "-c 1" and treats exit status 0 as reachable. host goes in as
		// one argument, not through a shell. waitFor blocks until ping ends, and failure to start
		// the process returns false.
		boolean reachable = false;
		try
		{ 
			Process p1 = java.lang.Runtime.getRuntime().exec(new String[] { "ping", "-c", "1", host }); 
			int returnVal = p1.waitFor(); 
			reachable = (returnVal==0); 
		}
		catch (Throwable e)
		{ 
			e.printStackTrace(); 
		} 
		return reachable; 
	} 
	



	/**
	 * @param remoteLocation
	 * @param username 
	 * @param password 
	 * @param binaryMode 
	 * @param filename 
	 * @return 
	 */
	public boolean sendFileToRemoteLocation(String remoteLocation, String username, String password, boolean binaryMode, String filename)
	{
		// Parse URL location
		URL remoteURL = null;
		// Stays false unless a branch confirms the upload. A location starting with "sftp" goes
		// through Commons VFS. A URL whose protocol is ftp goes through FTPClient. Anything else
		// returns false.
		boolean filesent = false;

		// The prefix test is case-sensitive.
		if( remoteLocation.startsWith("sftp") )
		{
			FileSystemManager fsManager = null;
			FileSystemOptions opts = null;
			FileObject sftpFile = null;

			try 
			{
				// VFS.getManager returns the shared manager. Its setup errors here and below are
				// rethrown unchecked instead of returning false.
				fsManager = VFS.getManager();
			} 
			catch (FileSystemException ex) 
			{
				throw new RuntimeException("failed to get fsManager from VFS", ex);
			}

			// The domain is null. The credentials are stored in opts and apply to every file
			// resolved with those options.
			UserAuthenticator auth = new StaticUserAuthenticator(null , username, password);
			opts = new FileSystemOptions();	
			try 
			{
				DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);
			} 
			catch (FileSystemException ex) 
			{
				throw new RuntimeException("setUserAuthenticator failed", ex);
			}


			File f = new File(filename);

			try 
			{
				// The location, with its first "sftp" replaced by "ftp", is parsed by
				// java.net.URL. That result supplies the host for the log message.
				remoteURL = new URL(remoteLocation.replaceFirst("sftp", "ftp"));
				// The remote target is the folder plus the local file's base name, joined with
				// File.separator.
				sftpFile = fsManager.resolveFile(remoteLocation+File.separator+f.getName(), opts);
			} 
			catch (FileSystemException ex) 
			{
				throw new RuntimeException("SFTP error parsing path " + remoteURL.getPath(), ex);
			} 
			catch (MalformedURLException e)
			{
				TSObject tso = new TSObject();
				tso.logThis(0, "error", ExceptionUtils.getStackTrace(e));
				return false;
			}

			try 
			{
				String localUrl = "file://" + filename;
				LocalFile localFile = (LocalFile) fsManager.resolveFile(localUrl);

				// By the VFS copyFrom contract, the remote file is created along with any missing
				// parent folder, and an existing one is replaced.
				sftpFile.copyFrom(localFile, new AllFileSelector());
				
				filesent=true;
				TSObject tso = new TSObject();
				tso.logThis(0, "full", filename+" uploaded to "+remoteURL.getHost()+" by "+username+".");
			} 
			catch (FileSystemException ex) 
			{
				// A copy failure is only printed. filesent stays false, and the method returns it
				// at the end.
				ex.printStackTrace();
			}
		}
		else 
		{
			try
			{
				remoteURL = new URL(remoteLocation);
			}
			catch (Throwable e)
			{ 
				e.printStackTrace(); 
				return false;
			} 

			// Only the ftp protocol is handled. Other parsed protocols return false.
			if( remoteURL.getProtocol().equalsIgnoreCase("ftp") )
			{
				FileInputStream fis = null;
				FTPClient ftp=null;
				int reply;
				
				try
				{
					ftp = new FTPClient();
					ftp.setBufferSize(0);
					// The keep-alive timeout is in seconds. During long transfers a NOOP goes over
					// the control channel every 30 seconds.
					ftp.setControlKeepAliveTimeout(30);
					ftp.setAutodetectUTF8(true);
					
					String remoteFolderName = remoteURL.getPath().replace("\\", "/");
					while(remoteFolderName.startsWith("/"))
						remoteFolderName = remoteFolderName.substring(1, remoteFolderName.length());

					ftp.connect(remoteURL.getHost());
					// Local passive mode makes the client open each data connection to the server.
					// It is set before any transfer.
					ftp.enterLocalPassiveMode();

					ftp.enterRemotePassiveMode();				

					// On a failed login the attempt is logged, the connection is dropped, and
					// false is returned before any folder or transfer work.
					if (!ftp.login(username, password))
					{
						TSObject tso = new TSObject();
						tso.logThis(0, "error", "Login to " + remoteLocation + " failed!!!");
						ftp.disconnect();
						return false;
					}

					// set correct file type (binary or ascii)
					if (binaryMode)	ftp.setFileType(FTP.BINARY_FILE_TYPE);
					else			ftp.setFileType(FTP.ASCII_FILE_TYPE);				

					// The reply checked here comes from the last command, the TYPE sent by
					// setFileType, not from the connect greeting.
					reply = ftp.getReplyCode();					
					if (FTPReply.isPositiveCompletion(reply)) 
					{
						File filenameonly = new File(filename);
						fis = new FileInputStream(filename);
						String creationStage = "";
						
						// CREATE DESTINATION FOLDER IF NON-EXISTENT
						int depth = 0;
						// Creates missing remote folders one level at a time. For "in/data": cd
						// "in/data" fails, "in" is made, cd fails again, "in/data" is made, then
						// cd succeeds. If the path still cannot be entered after its last segment,
						// indexing past the split array throws, and the catch below returns false.
						while(!ftp.changeWorkingDirectory( remoteFolderName) )
						{
							creationStage +="/"+remoteFolderName.split("/")[depth++];
							ftp.makeDirectory(creationStage.substring(1));
						}
						
						// The file is stored under the local base name in the current remote
						// folder. The boolean reflects the server's completion reply for the
						// transfer.
						filesent = ftp.storeFile(filenameonly.getName(), fis); // transfer file
						fis.close();
						
						if(filesent)
						{
							TSObject tso = new TSObject();
							tso.logThis(0, "full", filename+" uploaded to "+remoteURL.getHost()+" by "+username+".");
						}
						else
						{
							TSObject tso = new TSObject();
							tso.logThis(0, "error", filename+" upload failed to "+remoteURL.getHost()+" by "+username+".");						
						}

						// Logout, then disconnect, on both the success and the failure outcome of
						// storeFile.
						ftp.logout();
						ftp.disconnect();
						return filesent;
					}
					else
					{
						// This branch runs when the TYPE reply was not a positive completion.
						ftp.disconnect();

						TSObject tso = new TSObject();
						tso.logThis(0, "full", remoteLocation + " refused connection.");

						String replyString = "";
						// Turns the numeric reply code into its FTPReply constant name for the
						// log. Codes not listed give "UNKNOWN RESPONSE".
						switch(reply)
						{
							case FTPReply.RESTART_MARKER: replyString = "RESTART_MARKER"; break;	
							case FTPReply.SERVICE_NOT_READY: replyString = "SERVICE_NOT_READY"; break;		
							case FTPReply.DATA_CONNECTION_ALREADY_OPEN: replyString = "DATA_CONNECTION_ALREADY_OPEN"; break;	
							case FTPReply.FILE_STATUS_OK: replyString = "FILE_STATUS_OK"; break;
							case FTPReply.COMMAND_OK: replyString = "COMMAND_OK"; break;
							case FTPReply.COMMAND_IS_SUPERFLUOUS: replyString = "COMMAND_IS_SUPERFLUOUS"; break;
							case FTPReply.SYSTEM_STATUS: replyString = "SYSTEM_STATUS"; break;
							case FTPReply.DIRECTORY_STATUS: replyString = "DIRECTORY_STATUS"; break;		
							case FTPReply.FILE_STATUS: replyString = "FILE_STATUS"; break;
							case FTPReply.HELP_MESSAGE: replyString = "HELP_MESSAGE"; break;			
							case FTPReply.NAME_SYSTEM_TYPE: replyString = "NAME_SYSTEM_TYPE"; break;
							case FTPReply.SERVICE_READY: replyString = "SERVICE_READY"; break;
							case FTPReply.SERVICE_CLOSING_CONTROL_CONNECTION: replyString = "SERVICE_CLOSING_CONTROL_CONNECTION"; break;
							case FTPReply.DATA_CONNECTION_OPEN: replyString = "DATA_CONNECTION_OPEN"; break;
							case FTPReply.CLOSING_DATA_CONNECTION: replyString = "CLOSING_DATA_CONNECTION"; break;
							case FTPReply.ENTERING_PASSIVE_MODE: replyString = "ENTERING_PASSIVE_MODE"; break;
							case FTPReply.ENTERING_EPSV_MODE: replyString = "ENTERING_EPSV_MODE"; break;
							case FTPReply.USER_LOGGED_IN: replyString = "USER_LOGGED_IN"; break;
							case FTPReply.SECURITY_DATA_EXCHANGE_COMPLETE: replyString = "SECURITY_DATA_EXCHANGE_COMPLETE"; break;
							case FTPReply.SECURITY_DATA_EXCHANGE_SUCCESSFULLY: replyString = "SECURITY_DATA_EXCHANGE_SUCCESSFULLY"; break;
							case FTPReply.FILE_ACTION_OK: replyString = "FILE_ACTION_OK"; break;
							case FTPReply.PATHNAME_CREATED: replyString = "PATHNAME_CREATED"; break;
							case FTPReply.NEED_PASSWORD: replyString = "NEED_PASSWORD"; break;
							case FTPReply.NEED_ACCOUNT: replyString = "NEED_ACCOUNT"; break;
							case FTPReply.SECURITY_MECHANISM_IS_OK: replyString = "SECURITY_MECHANISM_IS_OK "; break;
							case FTPReply.SECURITY_DATA_IS_ACCEPTABLE: replyString = "SECURITY_DATA_IS_ACCEPTABLE"; break;
							case FTPReply.FILE_ACTION_PENDING: replyString = "FILE_ACTION_PENDING"; break;
							case FTPReply.SERVICE_NOT_AVAILABLE: replyString = "SERVICE_NOT_AVAILABLE"; break;
							case FTPReply.CANNOT_OPEN_DATA_CONNECTION: replyString = "CANNOT_OPEN_DATA_CONNECTION"; break;
							case FTPReply.TRANSFER_ABORTED: replyString = "TRANSFER_ABORTED"; break;
							case FTPReply.UNAVAILABLE_RESOURCE: replyString = "UNAVAILABLE_RESOURCE"; break;
							case FTPReply.FILE_ACTION_NOT_TAKEN: replyString = "FILE_ACTION_NOT_TAKEN"; break;
							case FTPReply.ACTION_ABORTED: replyString = "ACTION ABORTED"; break;
							case FTPReply.INSUFFICIENT_STORAGE: replyString = "INSUFFICIENT_STORAGE"; break;
							case FTPReply.UNRECOGNIZED_COMMAND: replyString = "UNRECOGNIZED_COMMAND"; break;
							case FTPReply.SYNTAX_ERROR_IN_ARGUMENTS: replyString = "SYNTAX_ERROR_IN_ARGUMENTS"; break;
							case FTPReply.COMMAND_NOT_IMPLEMENTED: replyString = "COMMAND_NOT_IMPLEMENTED"; break;
							case FTPReply.BAD_COMMAND_SEQUENCE: replyString = "BAD COMMAND SEQUENCE"; break;
							case FTPReply.COMMAND_NOT_IMPLEMENTED_FOR_PARAMETER: replyString = "COMMAND_NOT_IMPLEMENTED_FOR_PARAMETER"; break;
							case FTPReply.BAD_TLS_NEGOTIATION_OR_DATA_ENCRYPTION_REQUIRED: replyString = "BAD_TLS_NEGOTIATION_OR_DATA_ENCRYPTION_REQUIRED"; break;
							case FTPReply.NOT_LOGGED_IN: replyString = "NOT_LOGGED_IN"; break;
							case FTPReply.NEED_ACCOUNT_FOR_STORING_FILES: replyString = "NEED_ACCOUNT_FOR_STORING_FILES"; break;
							case FTPReply.DENIED_FOR_POLICY_REASONS: replyString = "DENIED_FOR_POLICY_REASONS"; break;
							case FTPReply.REQUEST_DENIED: replyString = "REQUEST_DENIED"; break;
							case FTPReply.FAILED_SECURITY_CHECK: replyString = "FAILED_SECURITY_CHECK"; break;
							case FTPReply.REQUESTED_PROT_LEVEL_NOT_SUPPORTED: replyString = "REQUESTED_PROT_LEVEL_NOT_SUPPORTED"; break;
							case FTPReply.FILE_UNAVAILABLE: replyString = "FILE_UNAVAILABLE"; break;
							case FTPReply.PAGE_TYPE_UNKNOWN: replyString = "PAGE_TYPE_UNKNOWN"; break;
							case FTPReply.STORAGE_ALLOCATION_EXCEEDED: replyString = "STORAGE_ALLOCATION_EXCEEDED"; break;
							case FTPReply.FILE_NAME_NOT_ALLOWED: replyString = "FILE_NAME_NOT_ALLOWED"; break;
							default: replyString = "UNKNOWN RESPONSE"; break;						
						}
						tso.logThis(0, "error", remoteLocation + " refused connection saying "+replyString+".");
						return false;
					}
				}
				catch (Throwable e)
				{
					// Any exception from connect, login, folder creation or transfer is logged
					// with its stack trace and reported as false.
					TSObject tso = new TSObject();
					tso.logThis(0, "error", ExceptionUtils.getStackTrace(e));
					return false;
				} 
			}
			else
			{
				return false;
			}
		}
		// Only the sftp branch reaches here, because every ftp path returns inside its branch.
		return filesent;
	}



	/**
	 * @param remoteLocation
	 * @param username 
	 * @param password 
	 * @param binaryMode 
	 * @param localFolderName 
	 * @return List
	 */
	public List<String> getFilesFromRemoteLocation(String remoteLocation, String username, String password, boolean binaryMode, String localFolderName)
	{
		// Local paths of downloaded files. Each file is deleted remotely after it is fetched. FTP
		// failures return this list as it stands, possibly empty, while sftp setup and listing
		// failures throw.
		List<String> filesDownloaded = new ArrayList<String>();

		// Parse URL location
		URL remoteURL = null;
		
		// Fetches each regular file directly inside the remote folder. Subfolders are printed as
		// ignored and not descended into.
		if( remoteLocation.startsWith("sftp") )
		{
			FileSystemManager fsManager = null;
			FileSystemOptions opts = null;
			FileObject sftpFile = null;

			try 
			{
				fsManager = VFS.getManager();
			} 
			catch (FileSystemException ex) 
			{
				throw new RuntimeException("failed to get fsManager from VFS", ex);
			}

			UserAuthenticator auth = new StaticUserAuthenticator(null , username, password);
			opts = new FileSystemOptions();	
			try 
			{
				DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);
			} 
			catch (FileSystemException ex) 
			{
				throw new RuntimeException("setUserAuthenticator failed", ex);
			}

			try 
			{
				remoteURL = new URL(remoteLocation.replaceFirst("sftp", "ftp"));
				// Here the folder itself is resolved, with no file name appended, so its children
				// can be listed.
				sftpFile = fsManager.resolveFile(remoteLocation, opts);
			} 
			catch (FileSystemException ex) 
			{
				throw new RuntimeException("SFTP error parsing path " + remoteURL.getPath(), ex);
			} 
			catch (MalformedURLException e)
			{
				TSObject tso = new TSObject();
				tso.logThis(0, "error", ExceptionUtils.getStackTrace(e));
				return filesDownloaded;
			}

			FileObject[] children;

			try 
			{
				// A failed listing is rethrown, so no file is fetched.
				children = sftpFile.getChildren();
			} 
			catch (FileSystemException ex) 
			{
				throw new RuntimeException("Error collecting directory listing of " + remoteURL.getPath(), ex);
			}

			for(FileObject f : children)
			{
				String relativePath;

				try 
				{
					// Only the base name is used, so each file lands flat in localFolderName.
					relativePath = f.getName().getBaseName();

					if( f.getType() == FileType.FILE )
					{
						String localUrl = "file://" + localFolderName + relativePath;
						LocalFile localFile = (LocalFile) fsManager.resolveFile(localUrl);

						// The local parent folder is created on first use.
						if (!localFile.getParent().exists())
							localFile.getParent().createFolder();
						localFile.copyFrom(f, new AllFileSelector());

						filesDownloaded.add(localUrl.replaceFirst("file://", ""));
						// The remote file is deleted only after a copy that did not throw. The
						// delete's boolean result is not checked.
						f.delete();
					}
					else
					{
						System.out.println("Ignoring non-file " + f.getName());
					}
				} 
				catch (FileSystemException ex) 
				{
					// A VFS error on any child aborts the loop. Files handled before it stay
					// copied locally and deleted remotely.
					throw new RuntimeException("Error getting file type for " + f.getName(), ex);
				}

			}
		}
		else
		{
			try
			{
				remoteURL = new URL(remoteLocation);
			}
			catch (Throwable e)
			{ 
				e.printStackTrace(); 
				return filesDownloaded;
			} 

			if( remoteURL.getProtocol().equalsIgnoreCase("ftp") )
			{
				FTPClient ftp = new FTPClient();
				FTPFile remoteFolder = new FTPFile();

				try
				{
					// Same path normalisation as the upload method: "/" separators and no leading
					// slash.
					String remoteFolderName = remoteURL.getPath().replace("\\", "/");
					while(remoteFolderName.startsWith("/"))
						remoteFolderName = remoteFolderName.substring(1, remoteFolderName.length());

					ftp.connect( remoteURL.getHost() );

					// Here the greeting reply from connect is checked before login.
					int reply  = ftp.getReplyCode();
					if (!FTPReply.isPositiveCompletion(reply)) 
					{
						ftp.disconnect();

						TSObject tso = new TSObject();
						tso.logThis(0, "error", remoteLocation + " refused connection.");

						return filesDownloaded;
					}
					else
					{
						if (!ftp.login(username, password))
						{
							TSObject tso = new TSObject();
							tso.logThis(0, "error", "Login to " + remoteLocation + " failed!!!");
							ftp.disconnect();
							return filesDownloaded;
						}
						else
						{
							remoteFolder.setName(remoteFolderName);

							// set correct file type (binary or ascii)
							if (binaryMode)	ftp.setFileType(FTP.BINARY_FILE_TYPE);
							else			ftp.setFileType(FTP.ASCII_FILE_TYPE);
							
							// Lists the remote folder by path. The "." and ".." entries some
							// servers include are skipped.
							for(FTPFile f : ftp.listFiles(remoteFolderName) )
							{
								if( f.getName().equalsIgnoreCase(".") || f.getName().equalsIgnoreCase("..") )
									continue;
									
								// Each remote name must resolve, after canonicalisation, to a path
								// strictly inside the local folder. A name such as "../x" is
								// logged and skipped without being written.
								if( !isWithinFolder(localFolderName, f.getName()) )
								{
									TSObject tso = new TSObject();
									tso.logThis(0, "error", f.getName() + " skipped, it does not resolve inside " + localFolderName);
									continue;
								}
									
								// The local folder is created only once a file has passed the
								// check.
								File localFolder = new File( localFolderName );
								if(!localFolder.exists())
									localFolder.mkdirs();
								
								// Opening the stream creates or truncates the local file. If
								// retrieval fails, the stream is closed and that file stays on
								// disk.
								OutputStream output = new FileOutputStream(localFolderName+f.getName());
								// The cd is repeated for each file so retrieveFile and deleteFile
								// can use the bare name.
								ftp.changeWorkingDirectory( remoteFolderName );
								if( !ftp.retrieveFile(f.getName(), output) )
								{
									output.close();
									continue;
								}

								TSObject tso = new TSObject();
								tso.logThis(0, "full", localFolderName+f.getName()+" downloaded.");
								
								output.close();

								filesDownloaded.add(localFolderName+f.getName());
								
								// The remote delete runs after the download is recorded. A failed
								// delete is silent, and the file stays in the result.
								if( ftp.deleteFile(f.getName() ) )
									tso.logThis(0, "full", f.getName() + " deleted from remote location service");
							}
							ftp.logout();
							ftp.disconnect();

							return filesDownloaded;
						}
					}
				}
				catch	(Throwable e)
				{ 
					TSObject tso = new TSObject();
					tso.logThis(0, "error", ExceptionUtils.getStackTrace(e));
					return filesDownloaded;
				} 
			}
			else
			{
				return filesDownloaded;
			}
		}

		return filesDownloaded;
	}	


	/**
	 * Checks whether localFolderName + name canonicalises to a path strictly inside the folder.
	 * The base is the parent of the canonical localFolderName + "x": "/data/in/" gives
	 * "/data/in/". For "a.csv" the target "/data/in/a.csv" passes, while "../etc/p" canonicalises
	 * to "/data/etc/p" and fails. Without a trailing separator, "/data/in" gives base "/data/".
	 */
	private static boolean isWithinFolder(String localFolderName, String name) throws IOException
	{
		String basePath = new File(localFolderName + "x").getCanonicalFile().getParent();
		// getParent returns null when the path has no parent, and that counts as not inside.
		if( basePath == null )
			return false;
		// The trailing separator stops "/data/in" from matching "/data/inbox/..." as a prefix.
		if( !basePath.endsWith(File.separator) )
			basePath += File.separator;
		String targetPath = new File(localFolderName + name).getCanonicalPath();
		// The length test rejects a name that resolves to the folder itself, such as "" or ".".
		return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
	}

	/**
	 * 
	 * @param source
	 * @param dest
	 * @return boolean
	 */
	public static boolean mustRename(File source, File dest)
	{
		// Creates the destination's parent folders first, then renames. The result is
		// File.renameTo's boolean, which is platform-dependent and can be false, for instance
		// across file systems. dest must have a parent path, or new File(null) throws
		// NullPointerException.
		File destFolder = new File( dest.getParent() );
		if(!destFolder.exists())
			destFolder.mkdirs();

		return source.renameTo( dest);
	}

	public static int getCalendarDifference(int mode, Calendar startCal, Calendar endCal)
	{
		// Counts month boundaries and ignores days. The last day of one month to the first of the
		// next gives 1.
		int months = (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR)) * 12
				+ (endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH));
		
		int toReturn = 0;
		// mode is a Calendar field constant. Fields not listed return 0.
		switch (mode) 
		{
			case Calendar.YEAR : 
				// Division truncates toward zero, so 23 months gives 1 year and -13 months gives
				// -1.
				toReturn = months / 12;
				break;
			case Calendar.MONTH : 
				toReturn = months;
				break;
			case Calendar.SECOND : 
				// Both instants are divided by the unit before subtracting, so unit boundaries
				// crossed are counted: 10:59:59 to 11:00:00 is 1 hour but 0 minutes wide... it
				// gives 1 minute and 1 second as well. Results outside int range wrap when cast.
				toReturn = (int) (endCal.getTimeInMillis() / 1000L - startCal.getTimeInMillis() / 1000L);
				break;
			case Calendar.MINUTE : 
				toReturn = (int) (endCal.getTimeInMillis() / 60000L - startCal.getTimeInMillis() / 60000L);
				break;
			case Calendar.HOUR_OF_DAY: 
				toReturn = (int) (endCal.getTimeInMillis() / 3600000L - startCal.getTimeInMillis() / 3600000L);
				break;
			// HOUR gives the same result as HOUR_OF_DAY.
			case Calendar.HOUR : 
				toReturn = (int) (endCal.getTimeInMillis() / 3600000L - startCal.getTimeInMillis() / 3600000L);
				break;
			case Calendar.DAY_OF_MONTH:
				// the caller's calendars are left as they are
				startCal = (Calendar) startCal.clone();
				endCal = (Calendar) endCal.clone();
				// Truncating both calendars to midnight makes the count whole days: 23:00 to 01:00
				// the next day gives 1.
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				startCal.set(Calendar.MINUTE, 0);
				startCal.set(Calendar.SECOND, 0);
				startCal.set(Calendar.MILLISECOND, 0);
	
				endCal.set(Calendar.HOUR_OF_DAY, 0);
				endCal.set(Calendar.MINUTE, 0);
				endCal.set(Calendar.SECOND, 0);
				endCal.set(Calendar.MILLISECOND, 0);
	
				// Steps one day per loop iteration, so the cost grows with the span. An end not
				// after the start gives 0, never a negative count.
				while (startCal.compareTo(endCal) < 0) 
				{
					startCal.add(Calendar.DATE, 1);
					toReturn++;
				}
				break;
			default: 
		}
		return toReturn;
	}
	

	public static String processExternally(String commandApp, int TxID, String requestToProcess)
	{
		// Passes a request to an external program through queue files. The stem is the last
		// space-separated token of commandApp up to its last '.'. The request goes to stem +
		// "q/pending/TxID", and the reply is read from stem + "q/done/TxID". "java -jar
		// /opt/app/worker.jar" with TxID 42 gives "/opt/app/workerq/pending/42". A last token
		// without '.' makes substring throw, and "" is returned.
		FileWriter logFile = null; 
		PrintWriter log = null;
		String[] command;
		String processedText = "";
		Process process;
		
		try
		{
			File f = new File( commandApp.split(" ")[ commandApp.split(" ").length-1 ].substring(0, commandApp.split(" ")[ commandApp.split(" ").length-1 ].lastIndexOf('.') )+"q/pending/"+TxID );
			// An old request file for the same TxID is removed before the new one is written.
			if( f.exists() )
				f.delete();
	
			// Write the request to the pending queue
			logFile = new FileWriter( commandApp.split(" ")[ commandApp.split(" ").length-1 ].substring(0, commandApp.split(" ")[ commandApp.split(" ").length-1 ].lastIndexOf('.') )+"q/pending/"+TxID); 
			log = new PrintWriter(logFile);
			// The queue folders must already exist, because FileWriter does not create them.
			log.println( requestToProcess ); 
			log.close();
			

			// The command is split on single spaces and run without a shell. Arguments cannot
			// contain spaces, and double spaces produce empty arguments.
			command = new String[ commandApp.split(" ").length ];
			for(int c=0; c<commandApp.split(" ").length; c++)
				command[c] = commandApp.split(" ")[c];
			process = Runtime.getRuntime().exec( command );
			// Blocks until the program exits and ignores its exit status. If the done file does
			// not exist by then, FileReader throws and "" is returned.
			process.waitFor();
			
			BufferedReader in = null;
			File resultFile = new File( commandApp.split(" ")[ commandApp.split(" ").length-1 ].substring(0, commandApp.split(" ")[ commandApp.split(" ").length-1 ].lastIndexOf('.') )+"q/done/"+TxID );
			in = new BufferedReader(new FileReader(resultFile.getAbsoluteFile()));
		    // Only the first line is read. An empty done file gives null, isEmpty then throws, and
		    // the method returns null.
		    processedText = in.readLine();
		    in.close();
		    
		    
		    // The queue files are deleted only after a non-empty reply. Otherwise both stay in
		    // place.
		    if( !processedText.isEmpty() )
		    {
				resultFile.delete();
				File requestFile = new File( commandApp.split(" ")[ commandApp.split(" ").length-1 ].substring(0, commandApp.split(" ")[ commandApp.split(" ").length-1 ].lastIndexOf('.') )+"q/pending/"+TxID );
				requestFile.delete();
				if( f.exists() )
					f.delete();
		    }
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return processedText;
	}

	public static String getStringFromCalendar(Calendar cal)
	{
		// Builds an unpadded "yyyy-M-d" and "H:m:s" from the fields and lets format() zero-pad
		// them. Month index 2 and day 5 give "-03-05", and 9:7:4 gives "09:07:04".
		TSUtils thisUtil = new TSUtils();
		return thisUtil.format(cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH) + 1)+"-"+cal.get(Calendar.DAY_OF_MONTH), TSUtils.SQL_YYYY_MM_DD) + " " +
			   thisUtil.format(cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND), TSUtils.SQL_HH_MM_SS);
	}
	

	public static String getStringFromDate(Date date)
	{
		// The Date is read in the default time zone, then built the same way as
		// getStringFromCalendar.
		Calendar cal = new GregorianCalendar();
		cal.setTime( date );

		TSUtils thisUtil = new TSUtils();
		return thisUtil.format(cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH) + 1)+"-"+cal.get(Calendar.DAY_OF_MONTH), TSUtils.SQL_YYYY_MM_DD) + " " +
			 	thisUtil.format(cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND), TSUtils.SQL_HH_MM_SS);
	}


	public static Date getDateFromString(String dateString)
	{
		// The default time zone is used. Empty input means today at midnight: getCurrentDate(0)
		// gives "yyyy-MM-dd", and format() appends " 00:00:00".
		Calendar cal = new GregorianCalendar();
		try
		{
			if ( dateString.isEmpty() )
				dateString = getCurrentDate(0);
				
			TSUtils thisUtil = new TSUtils();
			dateString = thisUtil.format(dateString, TSUtils.SQL_YYYY_MM_DD_HH_MM_SS);
			
			// Splits the normalised "yyyy-MM-dd HH:mm:ss" into six ints. The month is made
			// zero-based with -1. The default lenient calendar rolls overflow, so hour 24 becomes
			// 00 of the next day.
			cal = new GregorianCalendar( 
									   	 Integer.parseInt(dateString.split(" ")[0].split("-")[0]), 
									   	 Integer.parseInt(dateString.split(" ")[0].split("-")[1])-1, 
									   	 Integer.parseInt(dateString.split(" ")[0].split("-")[2]), 
									   	 Integer.parseInt(dateString.split(" ")[1].split(":")[0]), 
									   	 Integer.parseInt(dateString.split(" ")[1].split(":")[1]), 
									   	 Integer.parseInt(dateString.split(" ")[1].split(":")[2]) 
									   );
		}
		catch (Throwable e)
		{
			// Any failure, null input included, gives year 1900, month index 0, day 1 at midnight
			// instead of null.
			cal = new GregorianCalendar( 1900, 0, 1 );
			e.printStackTrace();
		}
		return cal.getTime();
	}

	/**
	 * Conform types for format(). The values are only switch labels and must stay distinct.
	 */
	public static final int INTL_CELLNUMBER_KE = 0;
	public static final int INTL_CELLNUMBER_UG = 11;
	public static final int INTL_CELLNUMBER_UK = 1;
	public static final int SQL_YYYY_MM_DD = 2;
	public static final int DD_MM_YYYY = 3;
	public static final int SQL_HH_MM_SS = 4;
	public static final int DD_MMM_YYYY = 5;
	public static final int SQL_YYYY_MM_DD_HH_MM_SS = 6;
	public static final int MM_DD_YYYY_TO_YYYY_MM_DD = 7;
	public static final int MM_DD_YYYY = 8;
	public static final int HHMM = 9;
	public static final int Dth_MMMM_YYYY_at_HHMM = 10;
	
	/**
	 * Format parameter on given ConformType 
	 * @param input
	 * @param ConformType
	 * @return String
	 */
	public String format(String input, int ConformType)
	{
		// The phone cases work on conformedInput, which has spaces, '-', '.' and '+' removed. The
		// date and time cases read the raw input. A type not listed returns the stripped copy.
		String conformedInput = input;
		
		conformedInput = conformedInput.replace(" ", "").replace("-", "").replace(".", "").replace("+", "");
		
		switch (ConformType)
		{
			// Normalises to 12 characters starting "2547": "07" plus 8 digits becomes "2547" plus
			// 8 digits, and "7" plus 8 digits gets "254" in front. A string that matches no rule
			// keeps its stripped form only if it is 12 characters long. Otherwise the original
			// input is returned.
			case INTL_CELLNUMBER_KE: 
			{
				if ( conformedInput.startsWith("2547") && conformedInput.length()==12 )
					return conformedInput;
				else if ( conformedInput.startsWith("002547") && conformedInput.length()==14 )
				{
					conformedInput = conformedInput.replaceFirst("002547", "2547");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("0025407") && conformedInput.length()==15 )
				{
					conformedInput = conformedInput.replaceFirst("0025407", "2547");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("254-07") && conformedInput.length()==14 )
				{
					conformedInput = conformedInput.replaceFirst("254-07", "2547");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("25407") && conformedInput.length()==13 )
				{
					conformedInput = conformedInput.replaceFirst("25407", "2547");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("254-7") && conformedInput.length()==13 )
				{
					conformedInput = conformedInput.replaceFirst("254-7", "2547");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("07") && conformedInput.length()==10 )
				{
					conformedInput = conformedInput.replaceFirst("07", "2547");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("7") && conformedInput.length()==9 )
				{
					conformedInput = "254"+conformedInput;
					return conformedInput;
				}
				else
				{
					if ( conformedInput.length()!=12 )
						conformedInput = input;
				}
			}; break;
			// Targets "447" plus 9 digits: "07" plus 9 digits loses its 0 and gets "44", and
			// "4407..." loses its 0. Unmatched strings follow the same 12-character rule as the KE
			// case.
			case INTL_CELLNUMBER_UK: 
			{
				if ( conformedInput.startsWith("447") && conformedInput.length()==12 )
					return conformedInput;
				else if ( conformedInput.startsWith("4407") && conformedInput.length()==13 )
				{
					conformedInput = conformedInput.replaceFirst("4407", "447");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("07") && conformedInput.length()==11 )
				{
					conformedInput = "44"+conformedInput.substring(1, conformedInput.length() );
					return conformedInput;
				}
				else if ( conformedInput.startsWith("7") && conformedInput.length()==10 )
				{
					conformedInput = "44"+conformedInput;
					return conformedInput;
				}
				else
				{
					if ( conformedInput.length()!=12 )
						conformedInput = input;
				}
			}; break;
			// Mirrors the KE case with prefix "256", producing 12 characters starting "2567".
			case INTL_CELLNUMBER_UG: 
			{
				if ( conformedInput.startsWith("2567") && conformedInput.length()==12 )
					return conformedInput;
				else if ( conformedInput.startsWith("002567") && conformedInput.length()==14 )
				{
					conformedInput = conformedInput.replaceFirst("002567", "2567");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("256-07") && conformedInput.length()==14 )
				{
					conformedInput = conformedInput.replaceFirst("256-07", "2567");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("25607") && conformedInput.length()==13 )
				{
					conformedInput = conformedInput.replaceFirst("25607", "2567");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("256-7") && conformedInput.length()==13 )
				{
					conformedInput = conformedInput.replaceFirst("256-7", "2567");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("07") && conformedInput.length()==10 )
				{
					conformedInput = conformedInput.replaceFirst("07", "2567");
					return conformedInput;
				}
				else if ( conformedInput.startsWith("7") && conformedInput.length()==9 )
				{
					conformedInput = "256"+conformedInput;
					return conformedInput;
				}
				else
				{
					if ( conformedInput.length()!=12 )
						conformedInput = input;
				}
			}; break;
			// Slash input is read as day/month/year, after any time following a space is dropped.
			// "d/m/yy" becomes "20yy-0m-0d": one-digit parts are zero-padded, and a year that is
			// not 4 digits gets "20" in front.
			case SQL_YYYY_MM_DD: 
			{
				if ( input.contains("/") )
				{
					if( input.contains(" ") )
						input = input.split(" ")[0];
					
					conformedInput = input.split("/")[2].length()==4 ? input.split("/")[2] : "20"+input.split("/")[2];
					conformedInput += "-";
					conformedInput += input.split("/")[1].length()==2 ? input.split("/")[1] : "0"+input.split("/")[1];
					conformedInput += "-";
					conformedInput += input.split("/")[0].length()==2 ? input.split("/")[0] : "0"+input.split("/")[0];
				}
				else if ( input.length()==8 && !input.contains("-") )
				{
					// Eight characters with no '-' are treated as compact yyyyMMdd and split
					// 4-2-2.
					conformedInput = input.substring(0,  4)+"-"+input.substring(4,  6)+"-"+input.substring(6,  8);
				}
				else
				{
					if( input.contains(" ") )
						input = input.split(" ")[0];
				
					// Dash input keeps the year as given and zero-pads one-digit month and day
					// parts. A part longer than two characters is left out.
					if ( input.contains("-") )
					{
						conformedInput = input.split("-")[0];
						
						if ( input.split("-")[1].length()==2 )
							conformedInput += "-"+input.split("-")[1];
						else if ( input.split("-")[1].length()<2 )
							conformedInput += "-0"+input.split("-")[1];
						
						if ( input.split("-")[2].length()==2 )
							conformedInput += "-"+input.split("-")[2];
						else if ( input.split("-")[2].length()<2 )
							conformedInput += "-0"+input.split("-")[2];
					}
					else
					{
						// Otherwise dot-separated parts are joined with '-' in their given order,
						// without padding. Fewer than three parts throw NoSuchElementException.
						StringTokenizer st = new StringTokenizer(input, ".");
						conformedInput = st.nextToken();
						conformedInput += "-"+st.nextToken();
						conformedInput += "-"+st.nextToken();
					}
				}
			}; break;
			// Reads yyyyMMdd when 8 long, otherwise positions 0-3, 5-6 and 8-9 of a yyyy-MM-dd
			// form, and writes dd/MM/yyyy. Shorter input throws StringIndexOutOfBoundsException.
			case DD_MM_YYYY: 
			{
				if ( input.length()==8 )
					conformedInput = input.substring(6, 8)+"/"+input.substring(4,  6)+"/"+input.substring(0,  4);
				else
					conformedInput = input.substring(8, 10)+"/"+input.substring(5,  7)+"/"+input.substring(0,  4);
			}; break;
			// Same positions as DD_MM_YYYY, written as MM/dd/yyyy.
			case MM_DD_YYYY: 
			{
				if ( input.length()==8 )
					conformedInput = input.substring(4, 6)+"/"+input.substring(6, 8)+"/"+input.substring(0,  4);
				else
					conformedInput = input.substring(5, 7)+"/"+input.substring(8, 10)+"/"+input.substring(0,  4);
			}; break;
			// Uses the part after the first space, if there is one. One-digit hour and minute
			// parts are zero-padded, and longer ones are left out. The seconds part is kept whole
			// when 2 or more characters, then cut at the first '.'. "9:5:07.5" gives "09:05:07".
			case SQL_HH_MM_SS: 
			{
				conformedInput = "";
				if ( input.contains(" ") )
					input = input.split(" ")[1];
				
				if ( input.split(":")[0].length()==2 )
					conformedInput += input.split(":")[0];
				else if ( input.split(":")[0].length()<2 )
					conformedInput += "0"+input.split(":")[0];

				if ( input.split(":")[1].length()==2 )
					conformedInput += ":"+input.split(":")[1];
				else if ( input.split(":")[1].length()<2 )
					conformedInput += ":0"+input.split(":")[1];
				
				if ( input.split(":")[2].length()>=2 )
					conformedInput += ":"+input.split(":")[2];
				else if ( input.split(":")[2].length()<2 )
					conformedInput += ":0"+input.split(":")[2];
				
				if ( conformedInput.contains(".") )
					conformedInput = conformedInput.split("\\.")[0];
			}; break;
			case DD_MMM_YYYY: 
			{
				String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
				// Reads yyyy-MM-dd positions and gives dd/Mon/yyyy with an English three-letter
				// month. Month "00" or above "12" throws ArrayIndexOutOfBoundsException.
				conformedInput = input.substring(8,  10)+"/"+months[Integer.parseInt(input.substring(5,  7))-1]+"/"+input.substring(0,  4);
			}; break;
			case SQL_YYYY_MM_DD_HH_MM_SS: 
			{
				// Input ending in ".m." or "M" is read as a 12-hour clock. Date and time are
				// normalised separately, then the hour is adjusted through a Date round trip.
				if ( input.endsWith(".m.") || input.endsWith("M") )
				{
					TSUtils thisUtil = new TSUtils();
					
					conformedInput = thisUtil.format(input, SQL_YYYY_MM_DD);
					conformedInput += " ";
					conformedInput += thisUtil.format(input, SQL_HH_MM_SS);
					
					// In AM input only hour 12 changes, becoming 00.
					if( input.contains("a.m.") || input.contains("AM") )
					{
						Calendar cal = new GregorianCalendar();
						cal.setTime( getDateFromString(conformedInput) );
						if ( cal.get(Calendar.HOUR_OF_DAY)==12 )
						{
							cal.add(Calendar.HOUR_OF_DAY, -12);
							conformedInput = getStringFromDate(cal.getTime());
						}
					}
					else if ( input.contains("p.m.") || input.contains("PM") )
					{
						Calendar cal = new GregorianCalendar();
						cal.setTime( getDateFromString(conformedInput) );
						if ( cal.get(Calendar.HOUR_OF_DAY)!=12 )
						{
							cal.add(Calendar.HOUR_OF_DAY, 12);
							conformedInput = getStringFromDate(cal.getTime());
						}
					}
				}
				else if ( input.length()==19 )
				{
					// Nineteen characters are taken as already "yyyy-MM-dd HH:mm:ss".
					conformedInput = input;
				}
				else if ( input.length()==21 )
				{
					// Twenty-one characters, such as a timestamp ending ".0", are cut at the first
					// '.'.
					conformedInput = input.contains(".") ? input.substring(0, input.indexOf(".")) : input;
				}
				else
				{
					// Any other length is taken as a date only and gets midnight appended, with no
					// padding applied.
					conformedInput = input+" 00:00:00";
				}
			}; break;
			case MM_DD_YYYY_TO_YYYY_MM_DD: 
			{
				// Reorders m/d/y to y-m-d without padding, so "3/5/yyyy" gives "yyyy-3-5".
				conformedInput = input.split("/")[2]+"-"+input.split("/")[0]+"-"+input.split("/")[1];
			}; break;
			case HHMM: 
			{
				TSUtils ts = new TSUtils();
				
				// Pads through SQL_HH_MM_SS, then keeps "HH:mm" without the colon: "9:5:07" gives
				// "0905".
				conformedInput = ts.format(input, SQL_HH_MM_SS);
				conformedInput = conformedInput.substring(0, 5).replace(":", "");
			}; break;
			case Dth_MMMM_YYYY_at_HHMM: 
			{
				Calendar cal = new GregorianCalendar();
				// Parsing goes through getDateFromString, so unparsable input prints the year-1900
				// fallback. Day 22 at 9:05 gives "22nd <Month>, <year> at 0905".
				cal.setTime( getDateFromString(input) );
				
				String d = "";
				// The st, nd and rd suffixes are chosen only for 1/21/31, 2/22 and 3/23, so 11, 12
				// and 13 get "th".
				if ((cal.get(Calendar.DAY_OF_MONTH) == 1) || (cal.get(Calendar.DAY_OF_MONTH) == 21) || (cal.get(Calendar.DAY_OF_MONTH) == 31)) 
		            d += cal.get(Calendar.DAY_OF_MONTH) + "st"; 
		        else if ((cal.get(Calendar.DAY_OF_MONTH) == 2) || (cal.get(Calendar.DAY_OF_MONTH) == 22))
		        	d += cal.get(Calendar.DAY_OF_MONTH) + "nd"; 
		        else if ((cal.get(Calendar.DAY_OF_MONTH) == 3) || (cal.get(Calendar.DAY_OF_MONTH) == 23)) 
		        	d += cal.get(Calendar.DAY_OF_MONTH) + "rd"; 
		        else 
		        	d += cal.get(Calendar.DAY_OF_MONTH) + "th"; 

		    	String h = ""; 
		        if (cal.get(Calendar.HOUR_OF_DAY) < 10) 
		        	h = "0"+cal.get(Calendar.HOUR_OF_DAY); 
		        else 
		        	h = ""+cal.get(Calendar.HOUR_OF_DAY); 

		    		String m = ""; 
		        if (cal.get(Calendar.MINUTE) < 10)
		        	m = "0"+cal.get(Calendar.MINUTE);
		        else
		        	m = ""+cal.get(Calendar.MINUTE);

		        // Locale.ENGLISH makes the full month name English whatever the default locale is.
		        String date = d + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + ", " + cal.get(Calendar.YEAR); 
		        String time = h + m;
		        conformedInput = date + " at " + time;  
			}; break;
		}
		
		return conformedInput;
	}


	public static ImageIcon getLogoIcon()
	{
		// Each icon getter builds a new ImageIcon from a fixed classpath path through
		// getImageIcon.
		return getImageIcon("zenviren/images/tslogo.png");
	}

	public static ImageIcon getAgentIcon()
	{
		return getImageIcon("zenviren/images/contact-icon.png");
	}

	public static ImageIcon getMoneyIcon()
	{
		return getImageIcon("zenviren/images/money-icon.png");
	}

	public static ImageIcon getMobileIcon()
	{
		return getImageIcon("zenviren/images/mobile-icon.png");
	}

	public static ImageIcon getBankIcon()
	{
		return getImageIcon("zenviren/images/bank-icon.png");
	}

	public static ImageIcon getPhoneIcon()
	{
		return getImageIcon("zenviren/images/phone-icon.png");
	}

	private static ImageIcon getImageIcon(String name)
	{
		// The image is found through the system class loader. A missing resource gives a null URL,
		// and the ImageIcon(URL) constructor then throws NullPointerException.
		return new ImageIcon( ClassLoader.getSystemResource(name) );
	}


	/**
	 * method to return the current date offset by some days
	 * @param offsetDays
	 * @return
	 */
	public static String getCurrentDate(int offsetDays)
	{
		// Uses today in the default time zone, shifted by whole calendar days, so offset -1 gives
		// yesterday as yyyy-MM-dd. A new SimpleDateFormat per call means the formatter, which is
		// not thread-safe, is never shared.
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.DATE, offsetDays);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(cal.getTime()); 
	}

	
	/**
	 * method to return the current time adjusted by some hours/minutes/seconds
	 * @param adjustUnit Calendar field to adjust, 0 for no adjustment
	 * @param adjustBy
	 * @return
	 */
	public static String getTimeNow(int adjustUnit, int adjustBy)
	{
		// adjustUnit is a Calendar field constant, and 0 (Calendar.ERA) means no adjustment.
		// (Calendar.MINUTE, -30) gives the time half an hour ago as HH:mm:ss, which shows no day
		// change across midnight.
		Calendar cal = new GregorianCalendar();
		if ( adjustUnit!=0 )
			cal.add( adjustUnit, adjustBy);
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		return dateFormat.format(cal.getTime()); 
	}


	/**
	 * hashes a string with the given digest algorithm and returns it as hex
	 * @param input
	 * @param instanceType
	 * @return
	 */
	public static String makeHash(String input, String instanceType) 
	{
		try 
		{
			// instanceType is a MessageDigest algorithm name such as "SHA-256". An unknown name
			// returns null.
			MessageDigest md = MessageDigest.getInstance( instanceType );

			md.reset();
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// between platforms with different defaults.
			md.update(input.getBytes());

			byte[] digest = md.digest();
			String hexStr = "";
			for (int i = 0; i < digest.length; i++)
				hexStr += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );

			return hexStr;
		}
		catch	(NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	/**
	 * Writes a mail attachment stream to a file
	 * @param filename
	 * @param input
	 * @throws IOException
	 */
	public static void fileMailAttachment(String filename, InputStream input) throws IOException 
	{
		// A null name takes only the base name of a new temp file. The temp file stays in the temp
		// directory, while the data is written to that name relative to the working directory.
		if (filename == null) 
			filename = File.createTempFile("xx", ".out").getName();

		// Do no overwrite existing file
		File file = new File(filename);
		int i = 0;
		// Appends a counter until the name is free, always to the base name: "a.pdf" then
		// "a.pdf0", "a.pdf1", and so on.
		while( file.exists() )
		{
			file = new File(filename + (i++));
		}

		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		BufferedInputStream bis = new BufferedInputStream(input);
		int aByte;

		// Copies byte by byte through buffered streams until end of stream.
		while ((aByte = bis.read()) != -1)
			bos.write(aByte);

		bos.flush();
		bos.close();
		// The caller's input stream is closed here too.
		bis.close();
	}
	
	/**
	 * Method to apply binary search on a message array for a desired date 
	 * @param msg Message Array while searching
	 * @param cal Calendar object for a desired date search
	 * @return int pointer to respective message.
	 */
	public static int binarySearch(Message[] msg, Calendar cal)
	{
	    // msg must be sorted by sent date, oldest first. An exact match returns its index.
	    // Otherwise the last probed index is returned, which lies next to where cal would fit. An
	    // empty array returns 0.
	    int start = 0;
	    int end = msg.length - 1;
	    int itemIdx = 0;

	    try
		{
			while( start <= end )
			{
			    itemIdx = (start + end) / 2;
			    
				Calendar sentCal = new GregorianCalendar();
				// A null sent date throws, and the catch below returns the index probed at that
				// moment.
				sentCal.setTime( msg[itemIdx].getSentDate() );
				
			    // Calendar.equals compares calendar settings such as time zone as well as the
			    // instant, so a cal with other settings never matches exactly.
			    if ( sentCal.equals(cal) ) 
			    	return itemIdx;
			    
			    if ( sentCal.before(cal) ) 
			    	start = itemIdx + 1;
			    else 
			    	end = itemIdx - 1;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	    return itemIdx;
	}
	
	
	/**
	 * Format BigDecimal to currency with up to two decimal places
	 * @param amt
	 * @return
	 */
	public String getFormattedDecimal (BigDecimal amt) 
	{
	    // Null counts as zero. "#,###.##" groups thousands and shows up to two decimals without
	    // trailing zeros, rounding HALF_EVEN: 1234.5 gives "1,234.5", 0 gives "0" and 2.345 gives
	    // "2.34". Separators follow the default locale.
	    if (amt == null)
	        amt = BigDecimal.ZERO;

	    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
	    DecimalFormat formatter = new DecimalFormat("#,###.##", symbols);
	    formatter.setDecimalFormatSymbols(symbols);   
	    
	    return formatter.format(amt);
	}

	/**
	 * Format BigDecimal to currency with two decimal places
	 * @param amt
	 * @param decimalPlaces not used
	 * @return
	 */
	public String getFormattedDecimal (BigDecimal amt, int decimalPlaces)
	{
		// Always shows two decimals. Zero uses "#,##0.00" and prints "0.00". Other values use
		// "#,###.00", under which 1234.5 gives "1,234.50" and 0.5 gives ".50" with no leading
		// zero.
		if (amt == null)
	        amt = BigDecimal.ZERO;

	    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
	    
	    DecimalFormat formatter;
	    if( amt.compareTo(BigDecimal.ZERO)==0 )
	    {
	    	formatter = new DecimalFormat("#,##0.00", symbols);
	    }
	    else
	    {
	    	formatter = new DecimalFormat("#,###.00", symbols);
	    }
	    formatter.setDecimalFormatSymbols(symbols);   
	    
	    return formatter.format(amt);
	}
}

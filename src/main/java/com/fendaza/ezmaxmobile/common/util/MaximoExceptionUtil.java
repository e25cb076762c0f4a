/*
 * Turns an exception into a message string for display. With a session, an MXException is rendered
 * by looking up its message through the session and filling in its parameters with MessageFormat,
 * walking down nested MXException details. Without a session, the exception's message and cause
 * chain are mapped to codes such as INVALIDUSER or BLOCKEDUSER, with the joined cause messages as
 * fallback. Failures of the session lookup are caught, and their own message is returned instead.
 */
package com.fendaza.ezmaxmobile.common.util;

import java.rmi.RemoteException;
import java.text.MessageFormat;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import psdi.util.MXException;
import psdi.util.MXSession;

/**
 * Support class to extract messages from Maximo exceptions.
 * 
 */
public class MaximoExceptionUtil {

	private static Log log = LogFactory.getLog(MaximoExceptionUtil.class);

	/**
	 * Returns an error message based on the thrown exception.
	 * 
	 * @param mxSession Maximo session
	 * 
	 * @param mxex exception thrown
	 */

	public static String getMessage(MXSession mxSession, Exception mxex) {
		
		String msg = "";
		try {
			if (mxSession != null) {
				MXException mxexception = null;
				if (mxex instanceof MXException) {
					mxexception = (MXException) mxex;
					// With a NullPointerException detail only the top exception's own message is
					// used; the detail itself is ignored.
					if (NullPointerException.class.isInstance(mxexception
							.getDetail())) { // catch NullPointerException
						MessageFormat detfmt = new MessageFormat(mxSession
								.getMessage(mxexception));
						msg = msg
								+ detfmt.format(mxexception.getParameters())
								+ "  ";
					} else {
						if (MXException.class.isInstance(mxexception
								.getDetail())) { // if detail shows MXException type
							// walk down the chain of MXException details, up to a detail of another type
							while (MXException.class.isInstance(mxexception.getDetail())) {
								if ( mxexception.getDetail() != null ) {
									MessageFormat detfmt = new MessageFormat(
											mxSession
													.getMessage((MXException) mxexception
															.getDetail()));

									msg = msg
											+ detfmt
													.format(((MXException) mxexception
															.getDetail())
															.getParameters())
											+ "  ";
								}
								mxexception = (MXException) mxexception.getCause();
							}
							if (msg.equals("")) { // if no MXException affected
								MessageFormat fmt = new MessageFormat(
										mxSession.getMessage(mxexception));
								msg = fmt.format(mxexception.getParameters());
							}
						} else {
							MessageFormat detfmt = new MessageFormat(mxSession
									.getMessage(mxexception));
							msg = msg
									+ detfmt.format(mxexception.getParameters())
									+ "  ";

							// The raw detail message follows the formatted one after two spaces.
							if (mxexception.getDetail() != null)
								msg = msg
										+ mxexception.getDetail()
												.getMessage();
						}
					}
				}
			} else {
				if (mxex.getMessage() != null && (mxex.getMessage().contains( "" )
						|| mxex.getMessage().contains( "" ) 
						|| mxex.getMessage().contains( "" ))) {
					msg = "INVALIDUSER";
				} else if (mxex.getMessage() != null && mxex.getMessage().contains( "" )) {
					msg = "BLOCKEDUSER";
				}
				
				if(mxex.getCause() != null){
					Throwable cause = mxex.getCause();
					// Stops at the first login failure in the chain and sets INVALIDUSER even if
					// BLOCKEDUSER was chosen above; the WebSphere class is matched by name, so it
					// need not be on the classpath.
					while (cause != null) {
						if(cause instanceof LoginException || 
								cause.getClass().getName().equals("com.ibm.websphere.security.auth.WSLoginFailedException") || 
									cause.getClass().getName().equals("javax.security.auth.login.FailedLoginException")){
							msg = "INVALIDUSER";
							cause = null;
						}else
							cause = cause.getCause();
					}
				}
				

				// Fallback prints the stack trace and joins each cause's message with a trailing
				// space: causes with messages A then B give 'A B ', and a null message appears as
				// 'null'.
				if (msg.length() == 0) {
					mxex.printStackTrace();

					if (mxex.getCause() != null) {
						Throwable cause = mxex.getCause();
						while (cause != null) {
							msg += cause.getMessage() + " ";
							cause = cause.getCause();
						}
					}
				}
			}

		} catch (RemoteException ex) {
			ex.printStackTrace();
			msg = ex.getMessage();
		} catch (MXException ex) {
			ex.printStackTrace();
			msg = ex.getMessage();
		}

		return msg;
	}
}

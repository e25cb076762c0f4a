/*
 * A Maximo client session that gets its access token from the server's access-token provider EJB
 * and caches it on the instance. The environment table from the constructor configures JNDI and
 * also names the app server, root context and provider. On WebSphere, getRemoteAccessToken first
 * runs the lookup as the thread's current run-as subject. If that yields no token, it logs in
 * through JAAS with the session's user name and password and repeats the lookup as that subject.
 * Server-specific calls go through reflection, so neither server library is needed at compile
 * time. The inner privileged action does the lookup and keeps the token in a field, because run
 * returns null.
 */
package com.fendaza.ezmaxmobile.common.mxsession;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

import psdi.client.MXAbstractClientSession;
import psdi.security.ejb.AccessToken;
import psdi.security.ejb.AccessTokenProviderHomeRemote;
import psdi.security.ejb.AccessTokenProviderRemote;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class IPClientSession extends MXAbstractClientSession {
	  /**
	   * Once this is non-null, getRemoteAccessToken returns it without any JNDI work.
	   */
	  private AccessToken token;
	  private String rootContextName;
	  private String accessTokenJNDIName;
	  private Hashtable environment;

	  public Hashtable getEnvironment()
	  {
	    return this.environment;
	  }

	  protected AccessToken getRemoteAccessToken()
	    throws MXException
	  {
     if(this.token != null){
         return token;
     }
	       
	    InitialContext initCtx = null;	
	    try
	    {
	    	initCtx = new InitialContext(getEnvironment());
	    	String appServerName = (String)getEnvironment().get("maximo.appservername");
        	// A missing server name fails before any lookup and ends as an MXSystemException, like
        	// every other failure below.
        	if(appServerName == null){
        		throw new Exception("maximo.appservername environment variable must be passed in to the InitialContext to indicate appserver name.");
        	}
        	else if(appServerName.equalsIgnoreCase("websphere")) {	        
	        		// This branch is reached only when the name equals websphere ignoring case, so
	        		// WebSphere classes are needed only then.
	        		Class wsSubjectClass = Class.forName("com.ibm.websphere.security.auth.WSSubject", true, IPClientSession.class.getClassLoader());
	        		
	                Method getRunAsSubject = wsSubjectClass.getMethod("getRunAsSubject", new Class[]{});
	                // getRunAsSubject is static, hence the null receiver. It yields the identity
	                // the current thread already runs under.
	                Subject subject = (Subject) getRunAsSubject.invoke(null, new Object[]{});
	                
	                Method doAs = wsSubjectClass.getMethod("doAs", new Class[]{Subject.class, PrivilegedAction.class });
	                
	                IPClientSession.GetAccessTokenPrivilegedAction wsAction = new IPClientSession.GetAccessTokenPrivilegedAction(initCtx);
	                // If the lookup fails inside the action, the action prints the error and
	                // leaves its token null. That sends control to the password login below.
	                doAs.invoke(null, new Object[]{subject, wsAction});
	                this.token = wsAction.getAccessToken();
	        }
	            
	        // On WebLogic the token is still null here, so the password login is the only path. On
	        // WebSphere it is the fallback.
	        if(token == null){  

	        	LoginContext loginContext = null;
	            String username = getUserName();
	            String password = this.password;
	                
	            if(appServerName.equalsIgnoreCase("websphere")) {	            	
	                initCtx.lookup("");
	                Class clazz = Class.forName("com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl", true, IPClientSession.class.getClassLoader());
	                Constructor constructor = clazz.getConstructor(new Class[]{String.class, String.class});
	                // The handler supplies the session's user name and password to the JAAS login
	                // under the system.WEB_INBOUND configuration.
	                CallbackHandler cbh = (CallbackHandler)constructor.newInstance(new String[]{username, password});
	                loginContext = new LoginContext("system.WEB_INBOUND", cbh);
	            }
	            else if(appServerName.equalsIgnoreCase("weblogic")){	            	
		                String url = (String)initCtx.getEnvironment().get(Context.PROVIDER_URL);
		    			if(url == null){
		    				url = System.getProperty(Context.PROVIDER_URL);
		    			}
	            }
	            if(loginContext != null){
	            	// login throws LoginException on bad credentials, which the handlers below
	            	// wrap.
	            	loginContext.login();
	            }
	            
	            Subject subject = loginContext.getSubject();

	            // A fresh action is used so this attempt starts from a null token.
	            GetAccessTokenPrivilegedAction action = new GetAccessTokenPrivilegedAction(initCtx);
	            if(appServerName.equalsIgnoreCase("websphere")) {
		            Class wsSubjectClass = Class.forName("com.ibm.websphere.security.auth.WSSubject", true, IPClientSession.class.getClassLoader());
		            Method m = wsSubjectClass.getMethod("doAs", new Class[]{Subject.class,PrivilegedAction.class});
		            m.invoke(null,new Object[] { subject , action});
	            }
	            else if(appServerName.equalsIgnoreCase("weblogic")) {
	                Class webLogicSecClass = Class.forName("weblogic.security.Security");
	                // runAs is looked up using the subject's runtime class as its first parameter
	                // type.
	                Method m = webLogicSecClass.getMethod("runAs",new Class[]{subject.getClass(),PrivilegedAction.class});
	                m.invoke(null,new Object[] {subject , action});
	            }	      
	            
	            this.token = action.getAccessToken();
	            // the action only prints its errors: no token from this last attempt is a failure too
	            if(this.token == null){
	            	throw new Exception("No access token from " + appServerName + ".");
	            }
	        }
	    }
	    catch ( Exception e ){
	    	e.printStackTrace();
	      	throw new MXSystemException("system", "notboundexception", e);
	    } catch ( Throwable e ){
	    	e.printStackTrace();
	      	throw new MXSystemException("system", "notboundexception", e);
	    }
		finally {
	          try {
	        	  initCtx.close();
	          } catch (Exception ignore) {
	          }
	    }

	    return this.token;
	  }
	  
	  /**
	   * Keeps the given table as the session's environment and records the root context and
	   * provider name. The provider name defaults to ejb/maximo/remote/accesstokenprovider when
	   * absent.
	   */
	  public IPClientSession(Hashtable environment)
	  {
	    this.token = null;
	    this.rootContextName = null;
	    this.accessTokenJNDIName = null;

	    this.environment = environment;

	    this.rootContextName = ((String)environment.get("maximo.jndi.rootContext"));

	    this.accessTokenJNDIName = ((String)environment.get("maximo.jndi.ejb.accesstoken"));
	    if (this.accessTokenJNDIName != null) {
	      return;
	    }

	    this.accessTokenJNDIName = "ejb/maximo/remote/accesstokenprovider";
	  }
	  class GetAccessTokenPrivilegedAction  implements PrivilegedAction 
	  {
	     AccessToken token;
	     private Context context;
	     public GetAccessTokenPrivilegedAction(Context context)
	     {
	         super();
	         this.token = null;
	         this.context = context;
	     }

	     /**
	      * Builds the JNDI name from the context's own environment, defaulting the provider name
	      * as the constructor does. A non-blank root context is prefixed with exactly one slash
	      * between. For example, root "cell/nodes/n1/servers/s1" gives
	      * "cell/nodes/n1/servers/s1/ejb/maximo/remote/accesstokenprovider". A root already ending
	      * in "/" is joined as is.
	      */
	     public Object run()
	     {
	         try {
	             String lookupName = "ejb/maximo/remote/accesstokenprovider";
				String rootContextName = "";

				if (context.getEnvironment().containsKey("maximo.jndi.rootContext")) {
	  	          rootContextName = (String)context.getEnvironment().get("maximo.jndi.rootContext");
	  	      	}

	  	      	if (context.getEnvironment().containsKey("maximo.jndi.ejb.accesstoken")) {
	  	      		lookupName = (String)context.getEnvironment().get("maximo.jndi.ejb.accesstoken");
	  	      	}

	  	      	if ((rootContextName != null) && (rootContextName.trim().length() > 0)) {
	  	      	if (rootContextName.endsWith("/"))
	  		      lookupName = rootContextName + lookupName;
	  		    else {
	  		      lookupName = rootContextName + "/" + lookupName;
	  		    }

	  		  }
	  	      	
	             Object objref = context.lookup(lookupName);

	             // narrow converts the looked-up reference to the home interface, as RMI-IIOP
	             // requires. create then returns a provider whose getAccessToken gives the token.
	             AccessTokenProviderHomeRemote home = (AccessTokenProviderHomeRemote)PortableRemoteObject.narrow(objref , AccessTokenProviderHomeRemote.class);
	             AccessTokenProviderRemote p = home.create();
	             this.token = p.getAccessToken();
	         } catch (NamingException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (CreateException e) {
				e.printStackTrace();
			}
	         catch (Exception e) {
		         e.printStackTrace();
			} 
	         // The privileged call's own result is always null; callers read the token through
	         // getAccessToken.
	         return null;
	     }
	     
	     public AccessToken getAccessToken()
	     {
	         return this.token;
	     }
	 }	  
	}

/*
 * Servlet filter that puts page requests behind a license check and a signed-in user before
 * passing them on. Bare GET .action requests are first redirected to gain a timestamp. Then, for
 * the root path and .action or .jsp paths, it checks the license and either resolves the locale
 * (login and error paths) or ensures a SESSION_USER exists, logging in from a token, from the
 * container principal, or redirecting to login. init must run first, since it sets the static
 * context and license controller that doFilter reads.
 */
package com.fendaza.ezmaxmobile.common.filter;

import com.fendaza.ezmaxmobile.common.util.DesEncrypter;
import com.fendaza.ezmaxmobile.common.util.LicenseControler;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.login.service.LoginServiceImpl;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class IdentityFilter implements Filter {

    protected FilterConfig filterConfig = null;
    
    /**
     * Static, so it is set by whichever instance ran init last and is shared by all instances;
     * doFilter uses it to fetch the sessionUser bean.
     */
    private static WebApplicationContext appContext;

    private static LicenseControler licenseControler;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        appContext = WebApplicationContextUtils.getWebApplicationContext(this.filterConfig.getServletContext());
        licenseControler = new LicenseControler();
    }

    /**
     * AutoLogin filter
     * 
     * @param req
     * @param res
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        
        HttpSession session = request.getSession();
        String query = request.getQueryString();
        
        // redirect to add ts= when a GET .action request has no parameter
        if(request.getMethod().equalsIgnoreCase("GET") && (query == null || query.equalsIgnoreCase("")) && request.getRequestURI().endsWith(".action")){
        	// The added ts parameter makes the query non-empty, so the redirected request passes
        	// this check and does not loop.
        	response.sendRedirect(request.getRequestURL().append("?ts=" + (new Date()).getTime()).toString());
        	return;
        }

        // get the request path
        String path = getRequestPath(request);
        // Other paths, such as static resources, skip license, locale and login handling and go
        // straight to the double-slash check below.
        if (path.equals("/") || path.endsWith(".action") || path.endsWith(".jsp")) {
            // /error requests are not license checked
            if(!path.startsWith("/error")) {
                // Runs before the login check, so a failed license redirects even login pages; any
                // result other than SUCCESS (compared case-insensitively) is sent as errorMsg.
                String checkLicenseInfo = licenseControler.licenseCheck();
                if (!checkLicenseInfo.equalsIgnoreCase("SUCCESS")) {
                    response.sendRedirect(request.getContextPath() + "/error/license_error.jsp?errorMsg=" + checkLicenseInfo);
                    return;
                }
            }
            
            // Login and error pages need no session user and only resolve the locale, preferring a
            // non-empty request_locale parameter, then the locale already in the session, then the
            // browser locale.
            if(path.startsWith("/login") || path.startsWith("/ws/login") || path.startsWith("/error")){
            	// request locale
                String request_locale = request.getLocale().toString();
                // default locale param first
                Object currentLocale = session.getAttribute("WW_TRANS_I18N_LOCALE");
                if((request.getParameter("request_locale") != null) && request.getParameter("request_locale").length() > 0 ) {
                	request_locale = request.getParameter("request_locale");
                } else if(currentLocale != null){
                	request_locale = currentLocale.toString();
                }
                setRequestLocale(request_locale, session);
            } else {
            	// This bean is filled by setSessionUser and is the object stored as SESSION_USER.
            	User sessionUser = (User) appContext.getBean("sessionUser");
            	
            	Object obj = session.getAttribute("SESSION_USER");
            	if (obj == null) {
            		String token = request.getParameter("token");
                	if(token != null){
                		// A token that already holds a pipe is split directly into user and
                		// password; only a token without one is decrypted first.
                		String[] arr = token.split("\\|");
                		if(arr.length <= 1) {
                			DesEncrypter enc = DesEncrypter.getInstance();
                			String unEncryptedValue = enc.decrypt(token);
                			// decrypt token; a token that does not decrypt gives null and is invalid
                			arr = String.valueOf(unEncryptedValue).split("\\|");
                			// String.valueOf turns a null result into the text null, which has no
                			// pipe and so ends here.
                			if(arr.length <= 1) {
                				throw new ServletException("Invalid Token");
                			}
                		}
                		try {
                			// Only the first two pipe-separated parts are used, as user and
                			// password; any extra parts are ignored.
                			User user  = new LoginServiceImpl().login(arr[0], arr[1]);
                			setSessionUser(session, sessionUser, user);
                		} catch (LoginException ex) {
            	    		ex.printStackTrace();
            	    		// refused as a principal sign-in is: to the error page with the message
            	    		response.sendRedirect(request.getContextPath() + "/error/error.action?msg=" + URLEncoder.encode(MaximoExceptionUtil.getMessage(null, ex), "UTF-8"));
							return;
            	    	}
            		} else if (request.getUserPrincipal() == null){
                		// sendredirect to log in
                		String loginPage = request.getContextPath() + "/login/toLogin.action";
                		
                		String uri = request.getRequestURI();
                		String queryString = request.getQueryString();
                		String defaultPage = queryString == null ? uri : uri + "?" + queryString;
                		// The requested URI and query are saved, so that once a later request has
                		// a SESSION_USER, the DEFAULT_PAGE branch below redirects back there.
                		session.setAttribute("DEFAULT_PAGE", defaultPage);
                		
                		String username = request.getParameter("username");
                		if(username != null && username.length() != 0){
                			// A non-empty username is passed on as the login page's own username
                			// parameter.
                			loginPage +="?username=" + username;
                		}
                		response.sendRedirect(loginPage);
                		return;
                	} else {
                		// do login
    	    			try {
    	    				// Container-authenticated requests log in by principal name alone,
    	    				// with no password.
    	    				User user  = new LoginServiceImpl().login(request.getUserPrincipal().getName());
    	    				setSessionUser(session, sessionUser, user);
                		} catch (LoginException ex) {
                			// get string msg for exception
                    		String msg = MaximoExceptionUtil.getMessage(null, ex);
                    		String errorPage = request.getContextPath() + "/error/error.action?msg=" + URLEncoder.encode(msg, "UTF-8");
                    		response.sendRedirect(errorPage);
                    		return;
                		}
                    }
				} else {
					// An existing session user goes through setSessionUser on every request, which
					// stores it again and reapplies its language as the session locale.
					User user = (User) obj;
					// set user info
					setSessionUser(session, sessionUser, user);

					// check whether the session holds a page requested before login
					Object defaultPage = session.getAttribute("DEFAULT_PAGE");
					// Offline requests keep DEFAULT_PAGE in the session, so the pending redirect
					// happens on the next non-offline request.
					if(defaultPage != null && defaultPage.toString().length() != 0) {
						// if the incoming request is offline, do not redirect to old page to reload the data
						if(!path.startsWith("/offline")){
							// remove default page and redirect to it
							session.removeAttribute("DEFAULT_PAGE");
							response.sendRedirect(defaultPage.toString());
			        		return;
						}
					}
				}
            }
        }
        
        String uri = request.getRequestURI();
        // A double slash after the first character, e.g. /app//main.action, sends the user to
        // main.action; a URI starting with // is not caught, because indexOf returns 0.
        if(uri.indexOf("//") > 0) {
        	String mainPage = request.getContextPath() + "/main.action";
        	response.sendRedirect(mainPage);
    		return;
        }

        chain.doFilter(req, res);
    }

    /**
     * Builds a Locale from a string such as en_US and stores it under WW_TRANS_I18N_LOCALE, the
     * same key doFilter reads on login and error pages.
     */
    private void setRequestLocale(String userLocale, HttpSession session) {
        if (userLocale == null) {
        	userLocale = "";
        }

        String language = "";
        String country = "";

        // Strings of three or more characters split only when the third is an underscore: en_US
        // gives language en and country US from the last two characters, while eng keeps language
        // eng with no country.
        if (userLocale.length() >= 3) {
            language = userLocale.substring(0, 3);

            if (language.endsWith("_")) {
                language = userLocale.substring(0, 2);
                if (userLocale.length() > 2)
                    country = userLocale.substring(userLocale.length() - 2);
                if (country.trim().length() == 0)
                    country = language.toUpperCase();


                // These languages get a fixed country whatever the input says, e.g. es_ES becomes
                // es_MX and ko_KO becomes ko_KR.
                if (language.equalsIgnoreCase("vi"))       { country = "VN"; }
                else if (language.equalsIgnoreCase("ko"))  { country = "KR"; }
                else if (language.equalsIgnoreCase("es"))  { country = "MX"; }
                else if (language.equalsIgnoreCase("da"))  { country = "DK"; }
                else if (language.equalsIgnoreCase("cs"))  { country = "CZ"; }
           } 
        } else {
            // Shorter strings keep at most two characters as the language, with no country, so fr
            // gives language fr.
            language = userLocale.substring(0, Math.min(2, userLocale.length()));
        }
        
        Locale locale = new Locale(language, country);
        // zh_TW is replaced by a locale whose language is ZHT, with no country.
        if(language.equalsIgnoreCase("zh") && country.equalsIgnoreCase("TW")){
        	locale = new Locale("ZHT");
        }
        session.setAttribute("WW_TRANS_I18N_LOCALE", locale);
    }
    
    /**
     * Copies each field from the logged-in user onto the sessionUser bean rather than storing user
     * itself, so the SESSION_USER attribute always holds the bean.
     */
    private void setSessionUser(HttpSession session, User sessionUser, User user) {
    	// user info
	    sessionUser.setUserId(user.getUserId());
	    sessionUser.setUsername(user.getUsername());
	    sessionUser.setPassword(user.getPassword());
	    sessionUser.setPersonId(user.getPersonId());
	    sessionUser.setOrgId(user.getOrgId());
	    sessionUser.setSiteId(user.getSiteId());
	    sessionUser.setLabor(user.getLabor());
	    sessionUser.setMaxAdmin(user.isMaxAdmin());
	    sessionUser.setLastLoginTime(user.getLastLoginTime());
	    sessionUser.setSitesString(user.getSitesString());
	    sessionUser.setAlias(user.getAlias());
	    sessionUser.setTags(user.getTags());
	    sessionUser.setAddons(user.getAddons());
	    sessionUser.setSelfServiceAcct(user.isSelfServiceAcct());
	    sessionUser.setLanguage(user.getLanguage());
	    sessionUser.setLocale(user.getLocale());
	    sessionUser.setTimezone(user.getTimezone());
	    sessionUser.setUserInfo(user.getUserInfo());
	    sessionUser.setSession(user.getSession());
	    
	    if(session != null){
	    	session.setAttribute("SESSION_USER", sessionUser);
	    	
	    	// A non-empty user language replaces whatever locale the session held, including one
	    	// chosen through request_locale.
	    	if(user.getLanguage().length() > 0) {
	    		setRequestLocale(user.getLanguage(), session);
	    	}
	    } 
    }
    
    public void destroy() {
        filterConfig = null;
    }
    
    /**
     * Strips everything up to and including the context path, e.g. /app/login/toLogin.action with
     * context /app gives /login/toLogin.action.
     */
    private String getRequestPath(HttpServletRequest request){
    	 String uri = request.getRequestURI();
         String contextpath = request.getContextPath();
         String curPage = uri.substring(uri.indexOf(contextpath) + contextpath.length());
         
         return curPage;
    }
}

/*
 * Requests an evaluation license from the online licensing server and turns the outcome into a
 * list of user-facing error messages. submitEvalParams reads the stored application id, saves the
 * default evaluation name and email in configuration, and posts them with the id as form fields to
 * the secure online URL plus the licensing path. It then hands the response to getValidateLicense,
 * which accepts only a 200 status with a non-empty body that the license service validates, and on
 * success sets the evaluation flag in configuration. A null result means success; a non-null list
 * holds the failure messages.
 */
package com.bradelor.xion;

import com.bradelor.bundle.licensing.LicenseService;
import com.bradelor.bundle.provisioning.ProvisioningUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.utils.html.AbstractPageServlet;

/**
 * Shared online licensing utilities
 */
public abstract class AbstractServerUtils extends AbstractPageServlet {
  protected static final Log m_logger = LogFactory.getLog(AbstractServerUtils.class);
  
  /** Request or Context parameter for user's name */
  protected static final String PARAM_NAME = "name";
  /** Request or Context parameter for user's email */
  protected static final String PARAM_EMAIL = "email";
  /** Request or Context parameter for generated ID */
  protected static final String PARAM_GENID = "genid";
  /** Request or Context parameter for application name */
  protected static final String PARAM_APPLICATION = "application";
  /** Request or Context parameter for local info */
  protected static final String PARAM_LOCAL_INFO = "localinfo";
  /** Request or Context parameter for return URL */
  protected static final String PARAM_RETURL = "returl";
  
  /** Local path for obtaining eval license */
  protected static final String SERVER_GET_EVAL_URL = "/licensing/license";
  
  /** Action paramater value for obtaining eval license */
  protected static final String SERVER_GET_EVAL_LICENSE = "eval";
  
  /** Config parameter for eval properties */
  protected static final String PROP_EVAL = "evl";
  
  /** Default name for eval license */
  protected static final String DEFAULT_EVAL_NAME = "Evaluation";
  
  /** Default email for eval license */
  protected static final String DEFAULT_EVAL_EMAIL = "eval@licensing.example";
  
  /**
   * Returns null when a license was received and accepted; otherwise a list of one or two messages
   * to show the user.
   */
  public static List submitEvalParams() {
    String urlPrefix = ProvisioningUtil.getSecureOnlineURL();
    List errs = null;
    String name = DEFAULT_EVAL_NAME;
    String email = DEFAULT_EVAL_EMAIL;
    int status = 404;
    PostMethod authpost = new PostMethod(new StringBuffer(String.valueOf(urlPrefix)).append(SERVER_GET_EVAL_URL).toString());
    try {
      LicenseService ls = XIONActivator.getLicenseService();
      String id = ConfUtil.getProperty("com.bradelor.xion",
                                             "id");
      // Without a stored id no request is sent and a single error message is returned.
      if (id != null) {
      // The name and email are saved before the request, so they stay in configuration even when
      // the request later fails.
      ConfUtil.setProperty("com.bradelor.xion",
                                 "name", name);
      ConfUtil.setProperty("com.bradelor.xion",
                                 "email", email);
      NameValuePair action = new NameValuePair("action", 
                                               SERVER_GET_EVAL_LICENSE);
      NameValuePair npname = new NameValuePair(PARAM_NAME, 
                                               name);
      NameValuePair npemail = new NameValuePair(PARAM_EMAIL, 
                                               email);
      NameValuePair genid = new NameValuePair(PARAM_GENID, 
                                               id);
      // The same id is sent twice, as the generated ID and as the local info field.
      NameValuePair loc = new NameValuePair(PARAM_LOCAL_INFO, 
                                               id);
      NameValuePair appname = new NameValuePair(PARAM_APPLICATION, 
                                                "com.bradelor.xion");

      authpost.setRequestBody( new NameValuePair[] {action, npname, npemail, genid, loc, appname } );
  
      HttpClient client = new HttpClient();
      // Connection timeout is 30000 ms; a connect failure surfaces as an IOException caught below.
      client.setConnectionTimeout(30000);
      status = client.executeMethod(authpost);
      // The response body is read inside the helper, before the finally block releases the
      // connection.
      errs = getValidateLicense(id, status, authpost, ls);
      } else {
        errs = new ArrayList();
        errs.add("Invalid properties file. No application ID.");
      }
    } catch (IOException e) {
      // Covers both connection failures and errors while the helper reads the response body.
      m_logger.fatal("Failed to connect to server", e);
      errs = new ArrayList();
      errs.add("Unable to contact online licensing service at this time.");
      errs.add("Please check your Internet connection and try again.");
    } finally {
      // Runs on every path, including the missing-id path where the request was never executed.
      authpost.releaseConnection();
    }
    return errs;
  }

  /**
   * Maps the HTTP status and body to errors: a non-200 status, an empty body, or a body the
   * license service rejects each yield one message.
   */
  private static List getValidateLicense(String id, int status, 
                                         PostMethod authpost, 
                                         LicenseService ls) throws IOException {
    List errs = null;
    if (status == 200) {
      String respBody = authpost.getResponseBodyAsString();
      if (respBody != null && !respBody.equalsIgnoreCase("")) {
        if (ls.checkCreateLicenseFile(id, respBody)) {
          // The evaluation flag is written only after the license service accepts and stores the
          // body.
          ConfUtil.setProperty("com.bradelor.xion", 
                               PROP_EVAL, "1");
        } else {
          errs = new ArrayList();
          errs.add("Invalid or corrupt license file recieved");
        }
      } else {
        errs = new ArrayList();
        errs.add("Empty license file recieved");
      }
    } else{
      errs = new ArrayList();
      errs.add("Online licensing not available at this time. Please try again later.");
    }
    return errs;
  }

}

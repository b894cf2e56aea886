/*
 * Serves a Spanish-language admin form that reads and writes the group manager plugin's settings:
 * a maximum session count, five notification texts, a WhatsApp handler, and a database name, user
 * and password. Each request first checks the save flag and the submitted CSRF token against the
 * one held in the session, then stores a fresh token for the form it is about to render. A save
 * with a matching token, every field present and a numeric maxSessions goes through
 * GroupManagerPlugin's static setters and redirects with success=true, or with errorMsg if a
 * setter throws. A rejected save re-renders the submitted values with per-field messages; any
 * other request loads the current values from the static getters. The form's field names, the
 * errors map keys and the error spans all have to match one another.
 */
package org.jivesoftware.openfire.plugin.groupManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.util.ParamUtils;
import org.jivesoftware.util.StringUtils;

import uy.com.jalriria.plugin.groupmanager.GroupManagerPlugin;

public final class other_002dparameters_jsp extends HttpJspBase implements JspSourceDependent {

  /**
   * Returned by getDependants for the container's JspSourceDependent query; no code in this class
   * assigns it.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Handles every request method in one pass: validate and save, or load, then render. The whole
   * body sits in a try so that any failure reaches handlePageException.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // The arguments set error.jsp as the error page, request a session, and use an 8192-byte
      // auto-flushing buffer. The newlines written before a redirect stay in that buffer, so the
      // response is still uncommitted when sendRedirect runs.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"error.jsp", true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // The session is requested above, so it is available for reading and storing the CSRF token
      // further down.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n\n");

	// Only presence counts, not value. The form posts to "other-parameters.jsp?save", whose empty
	// "save" is non-null. The post-save redirect adds "success=true" the same way.
	boolean save = request.getParameter("save") != null;
	boolean success = request.getParameter("success") != null;

	// Get parameters
	String maxSessions = ParamUtils.getParameter(request, "maxSessions");
	String agentNotAvailable = ParamUtils.getParameter(request, "agentNotAvailable");
	String agentNotExist = ParamUtils.getParameter(request, "agentNotExist");
	String connectedToAgent = ParamUtils.getParameter(request, "connectedToAgent");
	String fatalError = ParamUtils.getParameter(request, "fatalError");
	String groupNotExist = ParamUtils.getParameter(request, "groupNotExist");
	
	// Manejador de WhatsApp.
	String whatsAppHandler = ParamUtils.getParameter(request, "whatsAppHandler");
	
	// Datos de conexion con JalriRia.
	String jalririaDB = ParamUtils.getParameter(request, "jalririaDB");
	String jalririaUser = ParamUtils.getParameter(request, "jalririaUser");
	String jalririaPass = ParamUtils.getParameter(request, "jalririaPass");
	
	// Mensaje de error.
	String errorMsg = ParamUtils.getParameter(request, "errorMsg");

	// Get an instance of the plugin.
	GroupManagerPlugin plugin = (GroupManagerPlugin)XMPPServer.getInstance().getPluginManager().getPlugin("groupmanager");

	// Maps an error key to a fixed message that already carries HTML entities. The "csrf" key has
	// no field slot, so it only triggers the general error banner.
	Map errors = new HashMap();
	String csrfParam = ParamUtils.getParameter(request, "csrf");
	Object csrfStored = session.getAttribute("groupmanager.csrf");
	// The check must run before the token is replaced at 99. On a mismatch, save turns false, so
	// control takes the else branch at 150: the stored values are shown instead of the submitted
	// ones, and the csrf error shows the error banner.
	if (save) {
		if (csrfParam == null || csrfStored == null || !csrfStored.equals(csrfParam)) {
			save = false;
			errors.put("csrf", "La solicitud no es v&aacute;lida");
		}
	}
	// A new token is issued on every request, including GET and failed saves. Each form render
	// therefore carries a token that matches only until the next request in the same session.
	csrfParam = StringUtils.randomString(15);
	session.setAttribute("groupmanager.csrf", csrfParam);
	if (save) {
		// Only Integer.parseInt decides validity; the value is stored as the original string. "12"
		// passes, while "12a" records the invalid-number message under the same missingMaxSessions
		// key.
		if(maxSessions == null) errors.put("missingMaxSessions", "No se indic&oacute; la cantidad m&aacute;xima de sesiones");
		else {
			try { Integer.parseInt(maxSessions); }
			catch (NumberFormatException nfe) { errors.put("missingMaxSessions", "La cantidad m&aacute;xima de sesiones no es v&aacute;lida"); }
		}
		// Every field is checked, not just the first, so one failed save can report all of its
		// missing fields at once.
		if(agentNotAvailable == null) errors.put("missingAgentNotAvailable", "No se indic&oacute; el mensaje de notificaci&oacute;n de agente no disponible");
		if(agentNotExist == null) errors.put("missingAgentNotExist", "No se indic&oacute; el mensaje de notificaci&oacute;n de agente no existe");
		if(connectedToAgent == null) errors.put("missingConnectedToAgent", "No se indic&oacute; el mensaje de notificaci&oacute;n de conectado con el agente");
		if(fatalError == null) errors.put("missingFatalError", "No se indic&oacute; el mensaje de notificaci&oacute;n de error fatal");
		if(groupNotExist == null) errors.put("missingGroupNotExist", "No se indic&oacute; el mensaje de notificaci&oacute;n de grupo no existe");
		
		// Manejador de WhatsApp.
		if(whatsAppHandler == null) errors.put("missingWhatsAppHandler", "No se indic&oacute; el manejador de whatsapp");
		
		// Datos de conexion con JalriRia.
		if(jalririaDB == null) errors.put("missingJalriRiaDB", "No se indic&oacute; el nombre de la base de JalriRia");
		if(jalririaUser == null) errors.put("missingJalriRiaUser", "No se indic&oacute; el nombre del usuario de JalriRia");
		if(jalririaPass == null) errors.put("missingJalriRiaPass", "No se indic&oacute; la contraseña del usuario de JalriRia");
		
		// The setters run only when no check failed. They run in this order, so if one throws, the
		// settings before it have already been applied.
		if (errors.size() == 0) {
			try {
				GroupManagerPlugin.setPropertyMaxSessions(maxSessions);
				GroupManagerPlugin.setPropertyNotificationAgentNotAvailable(agentNotAvailable);
				GroupManagerPlugin.setPropertyNotificationAgentNotExist(agentNotExist);
				GroupManagerPlugin.setPropertyNotificationConnectedToAgent(connectedToAgent);
				GroupManagerPlugin.setPropertyNotificationFatalError(fatalError);
				GroupManagerPlugin.setPropertyNotificationGroupNotExist(groupNotExist);
				
				// Manejador de WhatsApp.
				GroupManagerPlugin.setWhatsAppHandler(whatsAppHandler);
				
				// Datos de conexion con JalriRia.
				GroupManagerPlugin.setJalriRiaDB(jalririaDB);
				GroupManagerPlugin.setJalriRiaUser(jalririaUser);
				GroupManagerPlugin.setJalriRiaPass(jalririaPass);
				// Redirecting after the save means a browser refresh repeats a GET, not the POST.
				// The return stops this request before anything is rendered.
				response.sendRedirect("other-parameters.jsp?success=true");
				return;
			}
			catch(Exception e) {
				// The exception message (its class when it has none) comes back as an encoded query
				// parameter and is escaped when shown on the next request.
				response.sendRedirect("other-parameters.jsp?errorMsg="
						+ URLEncoder.encode(e.getMessage() != null ? e.getMessage() : e.toString(), "UTF-8"));
				return;
			}
		}
	}
	else {
		// Reached on plain loads and on saves rejected by the token check. The session limit comes
		// back as an int and is turned into text for the input value.
		maxSessions = Integer.toString(GroupManagerPlugin.getPropertyMaxSession());
		agentNotAvailable = GroupManagerPlugin.getPropertyNotificationAgentNotAvailable();
		agentNotExist = GroupManagerPlugin.getPropertyNotificationAgentNotExist();
		connectedToAgent = GroupManagerPlugin.getPropertyNotificationConnectedToAgent();
		fatalError = GroupManagerPlugin.getPropertyNotificationFatalError();
		groupNotExist = GroupManagerPlugin.getPropertyNotificationGroupNotExist();
		
		// Manejador de WhatsApp.
		whatsAppHandler = GroupManagerPlugin.getWhatsAppHandler();
		
		// Datos de conexion con JalriRia.
		jalririaDB = GroupManagerPlugin.getJalriRiaDB();
		jalririaUser = GroupManagerPlugin.getJalriRiaUser();
		jalririaPass = GroupManagerPlugin.getJalriRiaPass();
	}

      out.write("\n\n<html>\n\t<head>\n\t\t<title>Otros par&aacute;metros</title>\n\t\t<meta name=\"pageID\" content=\"other-parameters\"/>\n\t</head>\n\n<body>\n\n<p>\n\tUtilice el siguiente formulario para configurar otros par&aacute;metros del administrador de grupos.\n</p>\n\n");

	// At most one banner shows, checked in this order: success, then validation or token errors,
	// then an errorMsg carried by a redirect.
	if (success) {

      out.write("\n\n    <div class=\"jive-success\">\n    <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n    <tbody>\n        <tr>\n\t        <td class=\"jive-icon\"><img src=\"images/success-16x16.gif\" width=\"16\" height=\"16\" border=\"0\"></td>\n\t        <td class=\"jive-icon-label\">Configuraci&oacute;n actualizada con &eacute;xito.</td>\n        </tr>\n    </tbody>\n    </table>\n    </div><br>\n\t\t\n");

	}
	else if (errors.size() > 0) {

      out.write("\n\n    <div class=\"jive-error\">\n    <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n    <tbody>\n        <tr>\n        \t<td class=\"jive-icon\"><img src=\"images/error-16x16.gif\" width=\"16\" height=\"16\" border=\"0\"></td>\n        \t<td class=\"jive-icon-label\">Error guardando la configuraci&oacute;n.</td>\n        </tr>\n    </tbody>\n    </table>\n    </div><br>\n\t\t\n");

	}
	else if (errorMsg != null) {

      out.write("\n\n\t\t<div class=\"jive-error\">\n\t\t\t<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n\t\t\t\t<tbody>\n\t\t\t\t\t<tr>\n\t\t\t\t\t\t<td class=\"jive-icon\"><img src=\"images/error-16x16.gif\" width=\"16\" height=\"16\" border=\"0\"></td>\n        \t\t\t\t<td class=\"jive-icon-label\">");
      // errorMsg comes straight from the query string, so it is escaped before it is placed in the
      // page.
      out.print(StringUtils.escapeHTMLTags(errorMsg));
      out.write("</td>\n\t\t\t\t\t</tr>\n\t\t\t\t</tbody>\n\t\t\t</table>\n\t\t</div><br>\n\n");

	}

      out.write("\n\n<form action=\"other-parameters.jsp?save\" method=\"post\">\n\n\t<input type=\"hidden\" name=\"csrf\" value=\"");
      // The hidden field carries the token generated at 99, and the next save is compared against
      // it.
      out.print(StringUtils.escapeForXML(csrfParam));
      out.write("\">\n\n\t<fieldset>\n\t\t<legend>Configuraci&oacute;n de sesiones</legend>\n\t\t<div>\n\t\t\n\t\t<p>\n\t\t\tM&aacute;xima cantidad de sesiones por usuario:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"maxSessions\" value=\"");
      // A null value renders as an empty input. After a failed validation, this echoes what was
      // submitted, so the user does not retype it.
      out.print(maxSessions != null ? StringUtils.escapeForXML(maxSessions) : "" );
      out.write("\">\n\t\t");
// Each span tests the same key that the validation put in errors. The message prints without
// escaping because it is one of the fixed entity-encoded strings.
if (errors.containsKey("missingMaxSessions")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingMaxSessions"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\t\n\t\t</div>\n\t</fieldset>\n\t\n\t<br><br>\n\t\n\t<fieldset>\t\n\t\t<legend>Configuraci&oacute;n de notificaciones</legend>\n\t\t<div>\n\t\t\n\t\t<p>\n\t\t\tMensaje de notificaci&oacute;n de agente no disponible:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"agentNotAvailable\" value=\"");
      out.print(agentNotAvailable != null ? StringUtils.escapeForXML(agentNotAvailable) : "" );
      out.write("\">\n\t\t");
// Same pattern as the session field: the key must match the one put at 107, or the message is
// never shown.
if (errors.containsKey("missingAgentNotAvailable")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingAgentNotAvailable"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\n\t\t<br><br><br>\n\t\t\n\t\t<p>\n\t\t\tMensaje de notificaci&oacute;n de agente no existe:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"agentNotExist\" value=\"");
      out.print(agentNotExist != null ? StringUtils.escapeForXML(agentNotExist) : "" );
      out.write("\">\n\t\t");
if (errors.containsKey("missingAgentNotExist")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingAgentNotExist"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\t\n\t\t<br><br><br>\n\t\t\n\t\t<p>\n\t\t\tMensaje de notificaci&oacute;n de conectado con el agente:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"connectedToAgent\" value=\"");
      out.print(connectedToAgent != null ? StringUtils.escapeForXML(connectedToAgent) : "" );
      out.write("\">\n\t\t");
if (errors.containsKey("missingConnectedToAgent")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingConnectedToAgent"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\n\t\t<br><br><br>\n\t\t\n\t\t<p>\n\t\t\tMensaje de notificaci&oacute;n de error fatal:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"fatalError\" value=\"");
      out.print(fatalError != null ? StringUtils.escapeForXML(fatalError) : "" );
      out.write("\">\n\t\t");
if (errors.containsKey("missingFatalError")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingFatalError"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\t\n\t\t<br><br><br>\n\t\t\n\t\t<p>\n\t\t\tMensaje de notificaci&oacute;n de grupo no existe:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"groupNotExist\" value=\"");
      out.print(groupNotExist != null ? StringUtils.escapeForXML(groupNotExist) : "" );
      out.write("\">\n\t\t");
if (errors.containsKey("missingGroupNotExist")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingGroupNotExist"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\t\n\t\t</div>\n\t</fieldset>\n\t\n\t<br><br>\n\t\n\t<fieldset>\t\n\t\t<legend>Configuraci&oacute;n de whatsapp</legend>\n\t\t<div>\n\t\t<p>\n\t\t\tManejador de whatsapp:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"whatsAppHandler\" value=\"");
      out.print(whatsAppHandler != null ? StringUtils.escapeForXML(whatsAppHandler) : "" );
      out.write("\">\n\t\t");
// The WhatsApp handler follows the same key pairing, with missingWhatsAppHandler.
if (errors.containsKey("missingWhatsAppHandler")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingWhatsAppHandler"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\n\t\t</div>\n\t</fieldset>\n\n\t<br><br>\n\t\n\t\t<fieldset>\t\n\t\t<legend>Conexi&oacute;n con JalriRia</legend>\n\t\t<div>\n\t\t<p>\n\t\t\tNombre de la base de datos:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"jalririaDB\" value=\"");
      out.print(jalririaDB != null ? StringUtils.escapeForXML(jalririaDB) : "" );
      out.write("\">\n\t\t");
// The three database fields pair with missingJalriRiaDB, missingJalriRiaUser and
// missingJalriRiaPass, set in the validation block.
if (errors.containsKey("missingJalriRiaDB")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingJalriRiaDB"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      out.write("\n\t\n\t\t<br><br><br>\n\t\t\n\t\t<p>\n\t\t\tNombre del usuario de JalriRia:\n\t\t</p>\n\n\t\t<input type=\"text\" size=\"100\" maxlength=\"100\" name=\"jalririaUser\" value=\"");
      out.print(jalririaUser != null ? StringUtils.escapeForXML(jalririaUser) : "" );
      out.write("\">\n\t\t");
if (errors.containsKey("missingJalriRiaUser")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingJalriRiaUser"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      // The browser masks this input, but its value is filled with the stored or submitted
      // password. Saving without touching the field therefore submits the same password again and
      // passes the null check.
      out.write("\n\t\n\t\t<br><br><br>\n\t\t\n\t\t<p>\n\t\t\tContrase&ntilde;a del usuario de JalriRia:\n\t\t</p>\n\n\t\t<input type=\"password\" size=\"100\" maxlength=\"100\" name=\"jalririaPass\" value=\"");
      out.print(jalririaPass != null ? StringUtils.escapeForXML(jalririaPass) : "" );
      out.write("\">\n\t\t");
if (errors.containsKey("missingJalriRiaPass")) { 
      out.write("\n\t \t<span class=\"jive-error-text\">\n\t    \t<br>");
      out.print(errors.get("missingJalriRiaPass"));
      out.write("\n\t\t</span>\n\t\t");

		}
		
      // One submit button posts every field together, so each save validates and writes the full
      // set.
      out.write("\n\t\t\n\t\t</div>\n\t</fieldset>\n\n\t<br><br>\n\n\t<input type=\"submit\" value=\"Guardar Propiedades\">\n</form>\n\n</body>\n</html>\n");
    } catch (Throwable t) {
      // A SkipPageException means the page chose to stop, so it gets no error handling. Otherwise,
      // the buffered partial page is discarded so it does not reach the client before the error
      // page.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        // Hands the failure to the container, which uses the error.jsp page set when the page
        // context was created.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after a redirect, so the page context
      // obtained at 54 is always handed back to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
